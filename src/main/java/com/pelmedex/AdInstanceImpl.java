/*
 * Sends the splash screens' ad requests and keeps their ids current. showSplashAd reads the TT app
 * key and splash slot from AdInstanceID and hands them, with the container and callback, to
 * SplashAdNetwork. getAdConfig and fetchAdConfig download one JSON object per product and write
 * its four TT ids into the app's private preferences named after the package. The two halves meet
 * only through those preferences, so a splash ad picks up new ids only after a fetch has committed
 * them.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Glue between the splash screens and the ad network: the splash ad, and the TT ids fetched from
 * the vendor's server into the preferences that AdInstanceID reads.
 */
public class AdInstanceImpl {

	private final static String TAG = "AdInstanceImpl";
	/**
	 * The server's JSON must hold all four keys. A missing one makes getString throw, so nothing
	 * from that fetch is committed. An empty value is stored as it is.
	 */
	private final static String[] TT_CONFIG_KEYS = {"tt_key", "tt_banner_id", "tt_int_id", "tt_splash_id"};

	public interface AdCallback {
		void onAdShow();
		void onAdFailed();
		void onAdDismissed();
		void onAdClicked();
	}

	/**
	 * Returns false when no ad can be shown; the callback then gets nothing.
	 */
	public static boolean showSplashAd(Activity act, ViewGroup container, AdCallback callback) {
		String appId = AdInstanceID.getTTKey(act);
		// getTTKey takes the activity but getTTSplash does not. The boolean is SplashAdNetwork's
		// answer passed straight back.
		return SplashAdNetwork.showSplash(act, appId, AdInstanceID.getTTSplash(), container, callback);
	}

	/**
	 * Runs fetchAdConfig off the UI thread.
	 */
	public static void getAdConfig(final Activity act) {
		// No handle to the thread is kept, so callers can neither wait for it nor cancel it. The
		// preference write lands whenever the thread ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchAdConfig(act);
			}
		}).start();
	}

	/**
	 * Blocking: asks the vendor's server for this product's TT ids and stores them. On any failure
	 * it only logs, and what was stored stays.
	 */
	public static void fetchAdConfig(Activity act) {
		try {
			// The product name that RSPlashActivity reports picks the JSON file, for example
			// littlebuilders.json in AdConfigTest.
			URL url = new URL("http://product.vendor.example/adconfig/" + RSPlashActivity.getProductName(act) + ".json");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// try-with-resources closes the stream, and finally disconnects even when reading
			// throws. An HTTP error status makes getInputStream throw, which ends in the outer
			// catch.
			try (InputStream ins = conn.getInputStream()) {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = ins.read(buffer)) > 0) {
					body.write(buffer, 0, len);
				}
			} finally {
				conn.disconnect();
			}
			JSONObject config = new JSONObject(body.toString("UTF-8"));
			SharedPreferences.Editor editor = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).edit();
			for (String key : TT_CONFIG_KEYS) {
				editor.putString(key, config.getString(key));
			}
			// commit is synchronous and applies all four puts together, so readers never see a
			// partial set from one fetch.
			editor.commit();
			Log.d(TAG, "TT config stored");
		} catch (Exception e) {
			Log.w(TAG, "TT config fetch failed", e);
		}
	}
}
