// Stand-in for the ad service's interstitial: a load is reported to the listener on the main
// looper, as the service does, and show() logs that the ad was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * The id is dropped here, whereas the real class keeps it and throws on loadAd when none was
	 * set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Every load succeeds here; the real class can fail and call onAdFailedToLoad instead.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * No full-screen ad appears, and the listener gets no opened or closed callback, unlike the
	 * real class.
	 */
	public void show() {
		Log.i("InterstitialAd", "interstitial shown");
		loaded = false;
	}
}
