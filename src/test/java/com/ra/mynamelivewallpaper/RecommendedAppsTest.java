/*
 * Robolectric tests that start the app's launcher activity, RecommendedApps, and check its grid of
 * recommended apps against a local SpreadsheetServer that serves a temporary folder over HTTP.
 * setUp resets the app's static state, turns the network off and points the sheet URL at that
 * server. Each test then uses writeSheet, writeImage and setNetwork to decide what the fetch will
 * find. The wait helpers let the serial fetch task and then the image task finish before the grid
 * and the tapped store links are checked. The cases covered are offline, a full download, a
 * partial download, a 404 answer and destroying the screen mid-download.
 */
package com.ra.mynamelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ra.mynamelivewallpaper.navDrawer.NavDrawerMainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import spreadsheets.SpreadsheetServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private SpreadsheetServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the app keeps its lists in static fields; each test starts from a fresh run of the app
		ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "playstoreUrls").clear();
		ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "imageUrls").clear();
		ReflectionHelpers.setStaticField(RecommendedApps.class, "filesAsync", null);
		setNetwork(false);
		// Port 0 lets the system pick a free port, which getPort reads back for the URLs below.
		server = new SpreadsheetServer(folder.getRoot(), 0);
		// The app's request for YOUR_SPREADSHEET_KEY becomes /tq?key=YOUR_SPREADSHEET_KEY, which
		// the server answers from the .tsv that writeSheet writes. When no sheet has been written,
		// it answers 404.
		RecommendedApps.recAppsSpreadSheetUrl = "http://127.0.0.1:" + server.getPort() + "/tq?key=";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Writes the sheet (rows of: name, developer, Play Store url part, image url) that the stand-in serves.
	private void writeSheet(String... rows) throws Exception {
		Files.write(new File(folder.getRoot(), "YOUR_SPREADSHEET_KEY.tsv").toPath(), List.of(rows));
	}

	private String row(String appPackage, String image) {
		return appPackage + "\tdev\tdetails?id=" + appPackage + "\thttp://127.0.0.1:" + server.getPort() + "/" + image;
	}

	private void writeImage(String name) throws Exception {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", new File(folder.getRoot(), name));
	}

	// Waits for the spreadsheet fetch, a serial AsyncTask, and its result on the main thread.
	private static void waitForFetch() throws Exception {
		CountDownLatch fetched = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after the
		// fetch queued before it has finished its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		assertTrue(fetched.await(10, TimeUnit.SECONDS));
		// Idling the main looper delivers the fetch's onPostExecute and anything it posts.
		shadowOf(getMainLooper()).idle();
	}

	// Waits a few seconds at most for the condition, moving the main looper's clock (Picasso's loads need it).
	private static void waitUntil(BooleanSupplier condition) throws Exception {
		// At most 100 rounds of 50 ms, about five seconds. A timeout returns quietly, so callers
		// assert the condition afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// The real sleep lets worker threads progress, and advancing the looper clock runs the
			// main-thread and delayed callbacks they queued.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// Waits for the image download that the fetch started.
	private static void waitForImages() throws Exception {
		// If no image task was started, the field is still null from setUp and the wait ends at
		// once.
		AsyncTask<?, ?, ?> images = ReflectionHelpers.getStaticField(RecommendedApps.class, "filesAsync");
		waitUntil(() -> images == null || images.getStatus() == AsyncTask.Status.FINISHED);
	}

	private static void waitForDownloads() throws Exception {
		waitForFetch();
		waitForImages();
	}

	// Sets the WIFI and MOBILE infos as a device reports them (Robolectric's defaults have no type name).
	private void setNetwork(boolean wifiConnected) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo networkInfo(int type, String typeName, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	// Starts the MAIN/LAUNCHER activity that the manifest names.
	private Activity startLauncher() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Resolving the class from the manifest lets a test check which activity really launches,
		// rather than assuming it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.listView1);
	}

	private static String tap(Activity activity, int position) {
		GridView grid = grid(activity);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void startWithoutNetworkShowsTheTwelveBuiltInApps() throws Exception {
		writeSheet(row("com.one", "one.png"));
		writeImage("one.png");
		Activity activity = startLauncher();
		waitForDownloads();

		assertTrue(activity instanceof RecommendedApps);
		GridView grid = grid(activity);
		// The sheet offered one app, yet twelve items show and the prefs stay empty, so offline
		// the sheet is not used.
		assertEquals(12, grid.getAdapter().getCount());
		for (int i = 0; i < 12; i++) {
			ImageView icon = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.imageView_rec);
			assertNotNull(icon.getDrawable());
		}
		assertTrue(context.getSharedPreferences("DynamicRecApps", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void tapOnABuiltInAppOpensItsStorePage() throws Exception {
		Activity activity = startLauncher();

		// Positions count from 0: 1 is the second built-in app and 11 is the last of the twelve.
		assertEquals("market://details?id=com.ka.smartvoice.callrecorder", tap(activity, 1));
		assertEquals("market://details?id=com.rockinapps.beauty.photostack", tap(activity, 11));
	}

	@Test
	public void cancelOpensTheMainActivityAndExitAndBackFinish() throws Exception {
		Activity activity = startLauncher();
		activity.findViewById(R.id.cancelButton).performClick();
		assertEquals(NavDrawerMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		activity = startLauncher();
		activity.findViewById(R.id.exitButton).performClick();
		assertTrue(activity.isFinishing());

		activity = startLauncher();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withWifiTheSheetsAppsAreDownloadedAndShown() throws Exception {
		// The third row is the app's own package and its image is never written. Even so, only two
		// apps are stored, under numbers 0 and 1, and the download still counts as complete.
		writeSheet(row("com.one", "one.png"), row("com.two", "two.png"), row("com.ra.mynamelivewallpaper", "self.png"));
		writeImage("one.png");
		writeImage("two.png");
		setNetwork(true);
		Activity activity = startLauncher();
		waitForDownloads();

		assertTrue(new File(context.getFilesDir(), "recAppImage0.png").exists());
		assertTrue(new File(context.getFilesDir(), "recAppImage1.png").exists());
		SharedPreferences prefs = context.getSharedPreferences("DynamicRecApps", Context.MODE_PRIVATE);
		assertEquals("details?id=com.one", prefs.getString("recAppImage_playstore_url_0", null));
		assertEquals("details?id=com.two", prefs.getString("recAppImage_playstore_url_1", null));
		assertEquals(2, prefs.getInt("recAppsFilesLength", 0));
		assertTrue(RecommendedApps.isDynamicPromotionalAppImagesAndURLsDownloaded(context));
		GridView grid = grid(activity);
		assertEquals(2, grid.getAdapter().getCount());
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView_rec);
		// The icon arrives asynchronously from the saved file, so it is polled; a timeout shows up
		// only as a failure on the next line.
		waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals("market://details?id=com.two", tap(activity, 1));
	}

	@Test
	public void whenAnImageIsNotSavedANewScreenShowsTheSheetsUrls() throws Exception {
		writeSheet(row("com.one", "one.png"), row("com.two", "two.png"));
		// two.png is never written, so its request answers 404 and the download below stays
		// incomplete.
		writeImage("one.png");
		setNetwork(true);
		startLauncher();
		waitForDownloads();
		assertFalse(RecommendedApps.isDynamicPromotionalAppImagesAndURLsDownloaded(context));

		// The static lists are not reset between these two starts, so this offline screen starts
		// from what the first run left behind.
		setNetwork(false);
		Activity activity = startLauncher();
		GridView grid = grid(activity);
		Adapter adapter = grid.getAdapter();
		// Building every item view, including the one without a saved image, must not break the
		// tap that follows.
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getView(i, null, grid);
		}
		assertEquals("market://details?id=com.two", tap(activity, 1));
	}

	@Test
	public void aFetchAnswered404LeavesTheBuiltInApps() throws Exception {
		// No sheet is written, so the /tq request is answered with 404.
		setNetwork(true);
		Activity activity = startLauncher();
		waitForDownloads();

		assertTrue(context.getSharedPreferences("DynamicRecApps", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(12, grid(activity).getAdapter().getCount());
	}

	@Test
	public void destroyingTheScreenCancelsItsImageDownload() throws Exception {
		// A listening socket that never accepts: the image request connects but gets no answer,
		// which keeps the image task RUNNING.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			writeSheet("com.one\tdev\tdetails?id=com.one\thttp://127.0.0.1:" + silent.getLocalPort() + "/one.png");
			setNetwork(true);
			// The activity is built directly so that its controller can drive pause, stop and
			// destroy.
			ActivityController<RecommendedApps> screen = Robolectric.buildActivity(RecommendedApps.class).setup();
			Adapter before = grid(screen.get()).getAdapter();
			waitForFetch();
			AsyncTask<?, ?, ?> images = ReflectionHelpers.getStaticField(RecommendedApps.class, "filesAsync");
			assertEquals(AsyncTask.Status.RUNNING, images.getStatus());

			screen.pause().stop().destroy();
			assertTrue(images.isCancelled());
			silent.close();
			waitForImages();
			// After the cancelled task ends, the grid must still hold its original adapter, so a
			// cancelled download never replaces the list.
			assertSame(before, grid(screen.get()).getAdapter());
		}
	}
}
