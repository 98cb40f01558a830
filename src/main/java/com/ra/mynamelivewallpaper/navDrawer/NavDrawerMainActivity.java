package com.ra.mynamelivewallpaper.navDrawer;

import android.app.Activity;

// The app's main activity, which the recommended apps screen's Cancel returns to.
public class NavDrawerMainActivity extends Activity {
}
