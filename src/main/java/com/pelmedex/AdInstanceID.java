/*
 * Supplies ad-network identifiers through static getters: the QQ and OPPO getters return fixed
 * strings, while the TT values can come from the app's SharedPreferences. getTTKey must run first.
 * It reads the four stored TT values into static fields and sets the loaded flag that getTTBanner,
 * getTTInt and getTTSplash check. Until it has run, those three return their fixed strings.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdInstanceID {
	
	private final static String TAG = "AdInstanceImpl";

	//
	// QQ ADS ID
	//
	public static String getQQKey() {
		return "YOUR_QQ_APP_ID";
	}
	public static String getQQSplash() {
		return "YOUR_QQ_SPLASH_ID";
	}
	public static String getQQBanner() {
		return "YOUR_QQ_BANNER_ID";
	}
	public static String getQQInt() {
		return "YOUR_QQ_INTERSTITIAL_ID";
	}
	
	//
	// OPPO
	//

	public static String getOppoKey() {
		return "YOUR_OPPO_APP_ID";
	}
	
	public static String getOppoSplash() {
		return "YOUR_OPPO_SPLASH_ID";
	}

	
	public static String getOppoBanner() {
		return "YOUR_OPPO_BANNER_ID";
	}
	
	public static String getOppoInt() {
		return "YOUR_OPPO_INTERSTITIAL_ID";
	}

	/**
	 * Reads all four keys again on each call, and uses the stored set only when every value is
	 * non-empty. For example, a missing "tt_int_id" makes all four TT getters return their fixed
	 * strings.
	 */
	public static String getTTKey(Activity act) {
		SharedPreferences mPrefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
		ttKey =  mPrefs.getString("tt_key", "");
		ttBannerId =  mPrefs.getString("tt_banner_id", "");
		ttIntId =  mPrefs.getString("tt_int_id", "");
		ttSplashId =  mPrefs.getString("tt_splash_id", "");
		if(!ttKey.isEmpty() && !ttBannerId.isEmpty() && !ttIntId.isEmpty() && !ttSplashId.isEmpty()) {
			ttConfigLoaded = true;
			Log.d(TAG, "TT use config");
		} else {
			ttConfigLoaded = false;
		}
		if(ttConfigLoaded) {
			return ttKey;
		}
		return "YOUR_TT_APP_ID";
	}
	
	private static String ttKey = "";
	private static String ttBannerId = "";
	private static String ttIntId = "";
	private static String ttSplashId = "";
	/**
	 * Shared by the TT getters; only getTTKey changes it.
	 */
	private static boolean ttConfigLoaded = false;
	//
	// TT
	//

	public static String getTTBanner() {
		if(ttConfigLoaded) {
			return ttBannerId;
		}
		return "YOUR_TT_BANNER_ID";
	}
	
	public static String getTTInt() {
		if(ttConfigLoaded) {
			return ttIntId;
		}
		return "YOUR_TT_INTERSTITIAL_ID";
	}
	
	public static String getTTSplash() {
		if(ttConfigLoaded) {
			return ttSplashId;
		}
		return "YOUR_TT_SPLASH_ID";
	}

}
