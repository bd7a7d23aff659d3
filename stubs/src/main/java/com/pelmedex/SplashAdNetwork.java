package com.pelmedex;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the TT ad network's splash ad (its SDK and servers are an ad service, not rebuilt
 * here). It fills the container with a plain block reading AD and reports it shown; a tap reports
 * clicked; after a 3-second countdown it takes itself away and reports dismissed. Each once.
 */
public class SplashAdNetwork {

	public static boolean showSplash(Activity act, String appId, String slotId, final ViewGroup container,
			final AdInstanceImpl.AdCallback callback) {
		Log.i("SplashAdNetwork", "splash ad for app " + appId + ", slot " + slotId);
		final TextView ad = new TextView(act);
		ad.setText("AD");
		ad.setTextSize(48);
		ad.setTextColor(Color.WHITE);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(0xFF1565C0);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.setOnClickListener(null);
				callback.onAdClicked();
			}
		});
		container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		callback.onAdShow();
		ad.postDelayed(new Runnable() {
			@Override
			public void run() {
				container.removeView(ad);
				callback.onAdDismissed();
			}
		}, 3000);
		return true;
	}
}
