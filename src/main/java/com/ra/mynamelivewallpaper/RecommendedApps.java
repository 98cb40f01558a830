/*
 * Shows a grid of other apps to install, each tile opening its store page, and fills it from one
 * of three sources in order of preference: images already saved to internal storage with their
 * store links in shared preferences, image URLs from the latest spreadsheet fetch held in memory,
 * or bundled icons with fixed links. On create, when a network is up, downloadDynamicRecApps
 * fetches the spreadsheet rows, processJsonForRecApps fills the static playstoreUrls and imageUrls
 * lists, and a DownloadImagesAndSaveToFilesAsync task saves each image as a PNG and records its
 * link and the total count in preferences. When that task finishes it calls updateGridView, which
 * re-checks the saved data through isDynamicPromotionalAppImagesAndURLsDownloaded and sets a new
 * adapter. All lists are static, so they outlive one activity instance and are cleared in onCreate
 * and onDestroy. An interstitial ad is requested on create and shown as soon as it loads.
 */
package com.ra.mynamelivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ra.mynamelivewallpaper.RecAppsLoadFromServer.AsyncResult;
import com.ra.mynamelivewallpaper.RecAppsLoadFromServer.DownloadWebpageTask;
import com.ra.mynamelivewallpaper.navDrawer.NavDrawerMainActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedApps extends Activity implements AdapterView.OnItemClickListener, InterstitialAdListener {
	/**
	 * Preferences file holding each store link under recAppsPlayStoreUrlSharedPrefKey plus its
	 * index, and the entry count under recAppsFilesLengthSharedPrefKey; index 3, for example, is
	 * stored under "recAppImage_playstore_url_3".
	 */
	private static final String SHARED_PREF_NAME_DYNAMIC_REC_APPS = "DynamicRecApps";
	private static final String recAppsSpreadSheetKey = "YOUR_SPREADSHEET_KEY";
	/**
	 * Query endpoint; downloadDynamicRecApps appends recAppsSpreadSheetKey to it to form the
	 * request URL.
	 */
	static String recAppsSpreadSheetUrl = "https://spreadsheets.google.com/tq?key=";
	private static final String recAppsPlayStoreUrlSharedPrefKey = "recAppImage_playstore_url_";
	private static final String recAppsFilesLengthSharedPrefKey = "recAppsFilesLength";
	
	/**
	 * Store links and image URLs from the latest spreadsheet fetch, kept index-aligned so entry i
	 * of one belongs with entry i of the other; being static, they keep the last fetch across
	 * activity instances.
	 */
	private static ArrayList<String> playstoreUrls = new ArrayList<>();
	private static ArrayList<String> imageUrls = new ArrayList<>();
	/**
	 * Filled by isDynamicPromotionalAppImagesAndURLsDownloaded with each saved link and its image
	 * file path, index-aligned, then split into the promotional and rec-app lists below.
	 */
	private static ArrayList<String> playstoreUrlsFromSharedPref = new ArrayList<>();
	private static ArrayList<String> downloadedImageNamesFromSharedPref = new ArrayList<>();
	public static ArrayList<String> promotionalAppsPlaystoreUrlsFromSharedPref = new ArrayList<>();
	public static ArrayList<String> promotionalAppsDownloadedImageNamesFromSharedPref = new ArrayList<>();
	private static ArrayList<String> recAppsPlaystoreUrlsFromSharedPref = new ArrayList<>();
	private static ArrayList<String> recAppsDownloadedImageNamesFromSharedPref = new ArrayList<>();

	/**
	 * Saved entries below this index go to the promotional lists and the rest to the rec-app
	 * lists; at 0, every saved entry becomes a rec app.
	 */
	private static int promotionalAppsFilesLength = 0;//make sure this number is updated
	private static int recAppsFilesLength = 0;
	
	/**
	 * Base name of saved images: index 3 is written as recAppImage3.png in the app's files
	 * directory.
	 */
	private static String recAppsFileName = "recAppImage";

	/**
	 * Fallback icons when no dynamic data exists; position i here matches case i of the switch in
	 * onItemClick, so the 12 icons and cases 0 to 11 must change together.
	 */
	static final int[] APPICONS = { R.drawable.rs1_animatedbdayframesmaker_frstudios,R.drawable.rs2_callrecorder_rcreations, R.drawable.rs3_water_ripple_lwp_ramsapps,  R.drawable.rs4_photoeditor_randyapps, R.drawable.rs5_commandosuits_racreations, R.drawable.rs6_horse_lwp_ramsapps, R.drawable.rs7_photorecolor_ramsapps, R.drawable.rs8_claptofind_randyapps, R.drawable.rs9_share_apps_racreations, R.drawable.rs10_godmantra_rokinapps, R.drawable.rs11_hidepics_racreations,R.drawable.rs12_photostack_rockinapps};


	private static final String TAG = "RecommendedApps";

	AlphaAnimation btnclickeffect;
	Animation zoomin;
	GridView grid;
	/**
	 * Set in onCreate when the static lists already hold an earlier fetch; selects in-memory image
	 * URLs over the bundled icons.
	 */
	boolean isDynamicRecAppsURLsPossible = false;
	/**
	 * Refreshed by updateGridView; when true the grid shows saved files, ahead of both other
	 * sources.
	 */
	boolean isDynamicPromotionalAppImagesAndURLsDownloaded = false;

	
	/**
	 * Static so one download task is shared by all instances;
	 * startDownloadImagesAndSaveToFilesAsync checks it to avoid a second concurrent run.
	 */
	private static DownloadImagesAndSaveToFilesAsync filesAsync;
	
	public static final String innerstialIDFB = "YOUR_PLACEMENT_ID";

	private InterstitialAd interstitialAd_fb;


	/**
	 * Creates and loads the interstitial with this activity as listener; onAdLoaded then shows it
	 * straight away.
	 */
	private void loadInterstitialAdFB() {

		interstitialAd_fb = new InterstitialAd(getApplicationContext(), innerstialIDFB);
		// Set listeners for the Interstitial Ad
		interstitialAd_fb.setAdListener(this);

		// Load the ad
		interstitialAd_fb.loadAd();
	}

	/**
	 * Empties the static lists so a later instance rebuilds them from preferences, and cancels the
	 * image task; once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
	 * updateGridView is not called on this destroyed activity.
	 */
	@Override
	protected void onDestroy() {


		if (interstitialAd_fb != null) {
			interstitialAd_fb.destroy();
		}

		playstoreUrlsFromSharedPref.clear();
		downloadedImageNamesFromSharedPref.clear();

		promotionalAppsPlaystoreUrlsFromSharedPref.clear();
		promotionalAppsDownloadedImageNamesFromSharedPref.clear();

		recAppsPlaystoreUrlsFromSharedPref.clear();
		recAppsDownloadedImageNamesFromSharedPref.clear();

		stopDownloadImagesAndSaveToFilesAsync();
		
		super.onDestroy();
	}
	
	/**
	 * True when any network reported with type name WIFI or MOBILE is connected; other type names
	 * never count toward the result.
	 */
	public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nav_activity_recommended_apps);
		btnclickeffect = new AlphaAnimation(1F, 0.2F);
		
		// Clears the static lists left by an earlier instance in the same process.
		playstoreUrlsFromSharedPref.clear();
		downloadedImageNamesFromSharedPref.clear();

		promotionalAppsPlaystoreUrlsFromSharedPref.clear();
		promotionalAppsDownloadedImageNamesFromSharedPref.clear();

		recAppsPlaystoreUrlsFromSharedPref.clear();
		recAppsDownloadedImageNamesFromSharedPref.clear();

		// Ad setup errors are only printed, so the screen still opens without an ad.
		try {
			loadInterstitialAdFB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only fetch the dynamic list when a network is available
		if(haveNetworkConnection(this))
		{
			// Starts the fetch; the grid below is built from data that already exists and is
			// rebuilt by the image task's onPostExecute once images are saved.
			RecommendedApps.downloadDynamicRecApps(RecommendedApps.this, RecommendedApps.this, null);
		}
		

		grid = (GridView) findViewById(R.id.listView1);
		updateGridView();
		grid.setOnItemClickListener(this);

		zoomin = AnimationUtils.loadAnimation(this, R.anim.zoomin);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		// Returns to the main navigation screen and finishes this one.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(btnclickeffect);

				Intent mytouch = new Intent(getApplicationContext(), NavDrawerMainActivity.class);
				startActivity(mytouch);
				finish();

			}
		});

		Button exitButton = (Button) findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(btnclickeffect);
				finish();
			}
		});

		// playstoreUrls is static, so it is non-empty here when an earlier fetch filled it;
		// processJsonForRecApps clears and refills it when the fetch started above returns.
		if (playstoreUrls != null && playstoreUrls.size() > 0) {
			isDynamicRecAppsURLsPossible = true;
		} 
	}

	/**
	 * Re-reads the saved data and sets a new adapter so getCount and getView use the source that
	 * matches the current flags.
	 */
	private void updateGridView() {
		Log.d(TAG, "updateGridView: ");
		isDynamicPromotionalAppImagesAndURLsDownloaded = isDynamicPromotionalAppImagesAndURLsDownloaded(this);
		CustomAdapter adapter = new CustomAdapter();
		grid.setAdapter(adapter);
	}

	/**
	 * Rebuilds the saved lists from preferences and internal storage, and stores the saved count
	 * in recAppsFilesLength. Each index below the count needs both its link key and its file
	 * recAppImage<i>.png; the first gap returns false and leaves the lists holding only the
	 * entries before it. A count of 0, the default when nothing was saved, also returns false. For
	 * example, count 3 with recAppImage2.png missing adds indexes 0 and 1, then returns false.
	 */
	public static boolean isDynamicPromotionalAppImagesAndURLsDownloaded(Context context) {
		boolean areFilesDownloaded = false;

		Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: "+context);
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
		recAppsFilesLength = sharedPref.getInt(recAppsFilesLengthSharedPrefKey, 0);
		playstoreUrlsFromSharedPref.clear();
		downloadedImageNamesFromSharedPref.clear();
		
		Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded:1234 "+recAppsFilesLength);

		if (recAppsFilesLength != 0) {
			for (int i = 0; i < recAppsFilesLength; i++) {

				Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: ------------------- "+i);

				String url = sharedPref.getString(recAppsPlayStoreUrlSharedPrefKey + i, null);
				Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: url "+url);

				if (url != null) {
					
					File file = new File(context.getFilesDir(), recAppsFileName + i + ".png");
					Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: file "+file+" "+file.exists());
					
					if (file.exists()) {
						playstoreUrlsFromSharedPref.add(url);
						downloadedImageNamesFromSharedPref.add(file.toString());
					} else {
						return areFilesDownloaded;
					}
				} else {
					return areFilesDownloaded;
				}
			}

			//seperate promotional apps and recapps
			seperatePromotionalAppsAndRecApps();
			
			areFilesDownloaded = true;
		}

		return areFilesDownloaded;
	}

	/**
	 * Splits the saved lists by index at promotionalAppsFilesLength, keeping links and image paths
	 * aligned; with a value of 2 and five entries, indexes 0 and 1 become promotional and 2 to 4
	 * rec apps.
	 */
	private static void seperatePromotionalAppsAndRecApps()
	{
		promotionalAppsPlaystoreUrlsFromSharedPref.clear();
		promotionalAppsDownloadedImageNamesFromSharedPref.clear();

		recAppsPlaystoreUrlsFromSharedPref.clear();
		recAppsDownloadedImageNamesFromSharedPref.clear();

		for (int i = 0; i < playstoreUrlsFromSharedPref.size(); i++) {
			
			if (i < promotionalAppsFilesLength) {
				promotionalAppsPlaystoreUrlsFromSharedPref.add(playstoreUrlsFromSharedPref.get(i));
				promotionalAppsDownloadedImageNamesFromSharedPref.add(downloadedImageNamesFromSharedPref.get(i));
			}
			
			if (i >= promotionalAppsFilesLength) {
				recAppsPlaystoreUrlsFromSharedPref.add(playstoreUrlsFromSharedPref.get(i));
				recAppsDownloadedImageNamesFromSharedPref.add(downloadedImageNamesFromSharedPref.get(i));
			}
		}
	}
	
	/**
	 * Fetches the spreadsheet, then in the result callback parses it into the static lists and
	 * starts saving images; recAppsActivityRef, when not null, has its grid rebuilt afterwards,
	 * and the fragment argument is only passed through to the task.
	 */
	public static void downloadDynamicRecApps(final Context context, final RecommendedApps recAppsActivityRef, final Fragment promotionalAppsActivity) {
		DownloadWebpageTask downloadWebpageTask = new DownloadWebpageTask(new AsyncResult() {

			@Override
			public void onResult(JSONObject object) {
				processJsonForRecApps(context, object);
				startDownloadImagesAndSaveToFilesAsync(context, recAppsActivityRef, promotionalAppsActivity);
			}
		});
		downloadWebpageTask.execute(recAppsSpreadSheetUrl + recAppsSpreadSheetKey);
	}
	
	/**
	 * Reads the cells at positions 2 and 3 of each row as store link and image URL, taking their
	 * "v" values. Rows whose link contains this app's package name are skipped, so this app is not
	 * listed. A missing array, cell or value throws JSONException, which ends the loop and keeps
	 * the rows added so far.
	 */
	private static void processJsonForRecApps(Context context, JSONObject result) {
		try {
			JSONArray JsonArrayRows = result.getJSONArray("rows");

			playstoreUrls.clear();
			imageUrls.clear();

			for (int i = 0; i < JsonArrayRows.length(); i++) {
				JSONObject JsonObjectElement = JsonArrayRows.getJSONObject(i);
				JSONArray JsonArrayColumn = JsonObjectElement.getJSONArray("c");
				JSONObject JsonObjectPlaystoreUrl = JsonArrayColumn.getJSONObject(2);
				JSONObject JsonObjectImageUrl = JsonArrayColumn.getJSONObject(3);

				String playstoreUrl = JsonObjectPlaystoreUrl.getString("v");
				String imageUrl = JsonObjectImageUrl.getString("v");

				if (playstoreUrl != null && imageUrl != null) {
					Log.d(TAG, playstoreUrl + " processJson: " + imageUrl);

					if (!playstoreUrl.contains(context.getPackageName())) {
						playstoreUrls.add(playstoreUrl);
						imageUrls.add(imageUrl);
					}
				} else {
					Log.d(TAG, "processJson: something went wrong");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adapter over whichever source the flags select; getItem and getItemId return fixed values
	 * because clicks are handled by position in onItemClick.
	 */
	class CustomAdapter extends BaseAdapter {

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0L;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.nav_custom, null);
			
			final LinearLayout l_main = (LinearLayout) view.findViewById(R.id.layout_siri);
			final TextView textviewTitle = (TextView) view.findViewById(R.id.textView2);
			final ImageView imgh = (ImageView) view.findViewById(R.id.imageView_rec);

			if (isDynamicPromotionalAppImagesAndURLsDownloaded) {
				// Saved files are rewritten under the same names on each download, so the memory
				// cache is skipped to avoid showing an earlier image for the same path.
				Picasso.with(RecommendedApps.this).load(new File(recAppsDownloadedImageNamesFromSharedPref.get(i))).error(R.drawable.nav_error).skipMemoryCache().placeholder(R.drawable.nav_loading).into(imgh);
			} else if (isDynamicRecAppsURLsPossible) {
				Picasso.with(RecommendedApps.this).load(imageUrls.get(i)).error(R.drawable.nav_error).placeholder(R.drawable.nav_loading).into(imgh);
			} else {
				// i stays within APPICONS here because getCount returns its length in this mode.
				imgh.setImageResource(APPICONS[i]);
			}
			
			l_main.setAnimation(zoomin);

			return view;
		}

		@Override
		public int getCount() {
			// Uses the same precedence as getView and onItemClick, so the count always matches the
			// list being indexed.
			return isDynamicPromotionalAppImagesAndURLsDownloaded ? recAppsDownloadedImageNamesFromSharedPref.size() : isDynamicRecAppsURLsPossible ? imageUrls.size() : APPICONS.length;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (isDynamicPromotionalAppImagesAndURLsDownloaded) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + recAppsPlaystoreUrlsFromSharedPref.get(position))));
			Log.d(TAG, "onItemClick: " + recAppsPlaystoreUrlsFromSharedPref.get(position));
		} else if (isDynamicRecAppsURLsPossible) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + playstoreUrls.get(position))));
		} else {

			// Each position matches the icon at the same index in APPICONS.
			switch (position) {
			case 0:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ra.mynamelivewallpaper")));

				break;
			case 1:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ka.smartvoice.callrecorder")));

				break;
			case 2:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ramsapps.photo.waterripples.livewallpaper")));

				break;
			case 3:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.randyapps.photoeditpro.ultimate")));

				break;
			case 4:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.rcreations.commandosuits.frames")));

				break;

			case 5:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ramsapps.lovelyhorse.livewallpaper")));

				break;

			case 6:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ramsapps.photorecolor.effects")));

				break;

			case 7:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.randyapps.smart.claptofindphone")));

				break;

			case 8:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.rcreations.multiple.shareapps")));

				break;

			case 9:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.rockinapps.godmantra.ringtones.free")));

				break;

			case 10:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.ka.hidepicturessafe.ultimate")));

				break;

			case 11:

				startActivity(new Intent(Intent.ACTION_VIEW,

				Uri.parse("market://details?id=com.rockinapps.beauty.photostack")));

				break;
			}
		}

	}

	/**
	 * Runs on the task's worker thread. For each index it fetches the bitmap synchronously,
	 * commits the link under its indexed key, then writes the PNG, replacing any earlier file of
	 * that name. An IOException from the fetch removes that index's link key, so
	 * isDynamicPromotionalAppImagesAndURLsDownloaded later stops at it. The count written after
	 * the loop is the full list size, including indexes that failed.
	 */
	private static void downloadAndSaveImageURLToFile(Context context, ArrayList<String> playstoreUrls, ArrayList<String> imageUrls) 
	{
		for (int i = 0; i < imageUrls.size(); i++) {
			FileOutputStream out = null;
			try {

				Bitmap b = Picasso.with(context).load(imageUrls.get(i)).get();
				if (b != null) {

					SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					// The link is committed before its file is written; a reader checking in
					// between sees the key with an earlier file or none.
					editor.putString(recAppsPlayStoreUrlSharedPrefKey + i, playstoreUrls.get(i));
					editor.commit();

					try {
						File file = new File(context.getFilesDir(), recAppsFileName + i + ".png");

						Log.d(TAG, "downloadAndSaveImageURLToFile: " + file);
						
						if (file.exists()) {
							Log.d(TAG, "downloadAndSaveImageURLToFile: file exists "+file.toString());
							file.delete();
						} else {
							Log.d(TAG, "downloadAndSaveImageURLToFile: file not exists");
						}
						
						out = new FileOutputStream(file);
						// The quality value has no effect for PNG, which is lossless.
						b.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Log.d(TAG, "downloadAndSaveImageURLToFile: finally");
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE).edit().remove(recAppsPlayStoreUrlSharedPrefKey + i).commit();
			}
		}

		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		Log.d(TAG, "downloadAndSaveImageURLToFile:1234 "+imageUrls.size());
		// Written last as the reader's loop bound; it counts every fetched entry whether or not
		// its image was saved.
		editor.putInt(recAppsFilesLengthSharedPrefKey, imageUrls.size());

		editor.commit();
	}

	/**
	 * While the task is RUNNING this call does nothing, and the running task keeps saving the
	 * lists it copied; otherwise a new task copies the current static lists and runs on the shared
	 * thread pool.
	 */
	private static void startDownloadImagesAndSaveToFilesAsync(Context context, RecommendedApps recAppsActivityRef, Fragment promotionalAppsActivity) 
	{
		if (filesAsync != null && filesAsync.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "startDownloadImagesAndSaveToFilesAsync: Async running");
		} else {
			filesAsync = new DownloadImagesAndSaveToFilesAsync(context, recAppsActivityRef, promotionalAppsActivity);
			filesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * cancel(true) also allows the worker thread to be interrupted during a fetch or file write.
	 */
	private static void stopDownloadImagesAndSaveToFilesAsync(){
		if (filesAsync != null) {
			filesAsync.cancel(true);
		}
	}
	
	/**
	 * Holds the context and optional callers given at creation; the image work runs off the main
	 * thread and onPostExecute reports back on it.
	 */
	static class DownloadImagesAndSaveToFilesAsync extends AsyncTask 
	{
		Context context;
		RecommendedApps recAppsActivityRef;
		Fragment activity;
		// the lists as this fetch left them: a later fetch refills the shared ones while this task runs
		ArrayList<String> playstoreUrls = new ArrayList<>(RecommendedApps.playstoreUrls);
		ArrayList<String> imageUrls = new ArrayList<>(RecommendedApps.imageUrls);

		DownloadImagesAndSaveToFilesAsync(Context context, RecommendedApps recAppsActivityRef, Fragment activity) {
			this.context = context;
			this.recAppsActivityRef = recAppsActivityRef;
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			downloadAndSaveImageURLToFile(context, playstoreUrls, imageUrls);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			
			// Rebuilds the grid of the activity that started the fetch so it switches to the saved
			// files.
			if (recAppsActivityRef != null) {
				Log.d(TAG, "onPostExecute:1234 updateGridView");
				recAppsActivityRef.updateGridView();
			}
			
			// A fragment caller is only logged here; nothing else is done for it.
			if (activity != null) {
				Log.d(TAG, "onPostExecute:1234 initializePromotionalApps");
			}
		}
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {

	}

	@Override
	public void onInterstitialDismissed(Ad ad) {

	}

	@Override
	public void onError(Ad ad, AdError adError) {

	}

	/**
	 * Shows the interstitial as soon as it loads; any error from show is printed and ignored.
	 */
	@Override
	public void onAdLoaded(Ad ad) {

		try {
			if (interstitialAd_fb != null) {
				interstitialAd_fb.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClicked(Ad ad) {

	}

	@Override
	public void onLoggingImpression(Ad ad) {

	}

	/**
	 * Finishes this screen before the default back handling runs, without returning to the
	 * navigation screen the cancel button opens.
	 */
	@Override
	public void onBackPressed() {

		finish();
		super.onBackPressed();
	}

}
