// Stand-in for the Facebook Audience Network SDK (an ad service, not to be had here): no network, no ads drawn.
// loadAd reports the ad loaded to its listener and show reports it displayed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) {
			// Called inside loadAd here; the SDK calls back later, after loading.
			listener.onAdLoaded(this);
		}
	}

	public void show() {
		if (listener != null) {
			listener.onInterstitialDisplayed(this);
		}
	}

	public void destroy() {
		listener = null;
	}
}
