package com.ra.mynamelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.ImageView;

import com.ra.mynamelivewallpaper.navDrawer.NavDrawerMainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the app keeps its lists in static fields; each test starts from a fresh run of the app
		ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "playstoreUrls").clear();
		ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "imageUrls").clear();
		setNetwork(false);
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
		Activity activity = startLauncher();

		assertTrue(activity instanceof RecommendedApps);
		GridView grid = grid(activity);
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
}
