/*
 * Shows a splash screen with a centered image and a splash ad, makes sure the main OBB file exists
 * in external storage, and then starts UnityPlayerNativeActivity. Two flags gate that move.
 * mExtracted is set once the OBB file is found or copied. canJumpImmediately is set when the ad
 * fails, is dismissed or is clicked, when showSplashAd returns false, or when a five-second timer
 * fires. jump runs after each of these events, starts the next activity only when both flags are
 * set, and mJumped limits it to one start.
 */
package com.quarito.littlebuilders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmedex.AdInstanceImpl;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public  class RSPlashActivity extends Activity {
	private String TAG = "RSplashActivity";
	private RelativeLayout adsParent = null;
    private TextView mCanjump = null;
    private boolean mExtracted = false;
    /**
     * Needed because the timer, the ad callbacks and extraction can each call jump, possibly more
     * than once.
     */
    private boolean mJumped = false;

	/**
	 * Every outcome except onAdShow lets the splash end; after onAdShow the screen keeps waiting
	 * for a dismiss, a click or the timer.
	 */
	AdInstanceImpl.AdCallback mCallback = new AdInstanceImpl.AdCallback() {

		@Override
		public void onAdFailed() {
			jumpWhenExtracted();
		}

		@Override
		public void onAdDismissed() {
			jumpWhenExtracted();
		}

		@Override
		public void onAdClicked() {
			jumpWhenExtracted();
		}

		@Override
		public void onAdShow() {

		}
	};

    public boolean canJumpImmediately = false;
    
    /**
     * Sets only the ad-side flag; the jump still waits for mExtracted.
     */
    private void jumpWhenExtracted() {
        canJumpImmediately = true;
        jump();
    }
    
    @SuppressLint("NewApi")
	private void hideSystemUI() {
    	  View decorView = getWindow().getDecorView();
    	  // Hides the status and navigation bars; the sticky immersive flag hides them again after
    	  // a swipe brings them back.
    	  int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				  | View.SYSTEM_UI_FLAG_IMMERSIVE
				  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    	  decorView.setSystemUiVisibility(uiOptions);
    	}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        
        Log.d("robin","RsPlashActivity onCreate");
        
        setTimestamp();
        // May call jump at once if the OBB file already exists; no start happens yet because
        // canJumpImmediately is still false.
        forNativePlayer();
		FrameLayout layout = new FrameLayout(this);
		Bitmap splashBit = getImageFromAssetsFile("splash1.png");
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(splashBit);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The image box is half the screen width wide and a quarter of it tall, e.g. 1080 px width
        // gives 540 by 270.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(dm.widthPixels / 2, dm.widthPixels / 4);
        param.gravity = Gravity.CENTER;
		layout.addView(imageView, 0, param);
		layout.setBackgroundColor(0xFF000102);
		// Added after the image with full-size params, so the ad view draws on top of the splash
		// image.
		adsParent = new RelativeLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layout.addView(adsParent, params);
		setContentView(layout);
        // Fallback after 5000 ms: the ad side counts as finished even if no callback arrived, but
        // if extraction is still running the start waits for onExtracted.
        adsParent.postDelayed(new Runnable() {
            public void run() {
        		Log.i("robin" ,"Time out jump");
                jumpWhenExtracted();
            }
        }, 5000);		
		boolean ret = AdInstanceImpl.showSplashAd(this, adsParent,mCallback);
		// A false result means no ad will show, so the ad side is released at once instead of
		// waiting for the timer.
		if(!ret) {
			jumpWhenExtracted();
		}        
        hideSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void jump() {
        new Exception().printStackTrace();
        Log.e("robin", "mExtracted:" + mExtracted + "   canJump:" + canJumpImmediately);
        // Whichever of extraction or the ad event completes second triggers the start.
        if (!mJumped && mExtracted && canJumpImmediately) {
			startActivity(new Intent(RSPlashActivity.this,
					UnityPlayerNativeActivity.class));
			finish();
            Log.e("robin", "final jump:");
            mJumped =true;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    	
    
    /**
     * Returns null if the asset cannot be opened, and the ImageView then shows nothing.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Stores the first-launch time under "daynum". Later launches keep that first value, because
	 * the write happens only while the key is empty.
	 */
	private void setTimestamp() {
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String dayNum =  mPrefs.getString("daynum", "");
        if(dayNum.isEmpty()) {
            Date dNow = new Date( );     
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
            String tms = sdf.format(dNow);  
            mPrefs.edit().putString("daynum", tms).commit(); 
        }        
	}
	
	/**
	 * Runs the copy and the ad config fetch off the UI thread. onPostExecute runs on the UI thread
	 * and marks extraction done only when the copy succeeded; otherwise the splash stays with a
	 * message.
	 */
	public class ExtractTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			Log.i("robin", "ExtractTask begin");
			boolean extracted = RSPlashActivity.extractMainObb(params[0]);
			AdInstanceImpl.fetchAdConfig(RSPlashActivity.this);
			return extracted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("robin", "ExtractTask finish");
			if (result) {
				onExtracted();
			} else {
				Toast.makeText(RSPlashActivity.this, "存储空间不够", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Non-null after the first doExtractTask call, so the task starts at most once per activity
	 * instance.
	 */
	ExtractTask mTask = null;
	
	/**
	 * The file name is main.<versionCode>.<package>.obb, e.g.
	 * main.12.com.quarito.littlebuilders.obb. If the version lookup throws, versionCode stays
	 * 0.
	 */
	private void forNativePlayer() {
		String packageName = getPackageName();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}
		File externalStorageDirectory = Environment
				.getExternalStorageDirectory();
		// Creates Android/obb and then the package folder one level at a time, because mkdir
		// creates only the last directory of a path.
		File folder = new File(externalStorageDirectory.toString()
				+ "/Android/obb/");
		if (!folder.exists()) {
			folder.mkdir();
		}
		folder = new File(externalStorageDirectory.toString() + "/Android/obb/"
				+ packageName);
		if (!folder.exists()) {
			folder.mkdir();
		}
		String name = "main." + versionCode + "." + packageName + ".obb";
		File mainObbFile = new File(folder, name);
		// An existing file counts as extracted with no copy; otherwise the copy runs in the
		// background and calls onExtracted when it succeeds.
		if(mainObbFile.exists()) {
			onExtracted();
		} else {
			doExtractTask();
		}
	}
	
	private void doExtractTask() {
		if(mTask == null) {
			mTask = new ExtractTask();
			mTask.execute(RSPlashActivity.this);
		}
	}
	
	private void onExtracted() {
		mExtracted = true;
		jump();
	}
	/**
	 * Called from doInBackground, so it runs off the UI thread. Returns true if the file already
	 * exists or the asset "main.obb" was copied in full, and false on any exception. Unlike
	 * forNativePlayer, a failed version lookup here lands in the catch and returns false.
	 */
	private static boolean extractMainObb(Context context) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File mainObbFile = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            int versionCode = packageInfo.versionCode;
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            File folder = new File(externalStorageDirectory.toString() + "/Android/obb/" + packageName);
            if(!folder.exists()) {
                folder.mkdir();
            }
            String name = "main." + versionCode + "." + packageName + ".obb";
            mainObbFile = new File(folder, name);
            if(mainObbFile.exists()) {
                return true;
            }
            inputStream = context.getAssets().open("main.obb");
            outputStream = new FileOutputStream(mainObbFile);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }  
            return true;
        } catch (Exception e) {
            // A partly written file is removed, so that a later launch copies it again.
            e.printStackTrace();
            if(mainObbFile != null) {
                mainObbFile.delete();
            }
        } finally {
            // Both streams are closed on success and on failure, and errors from close are
            // ignored.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            }catch (Exception e) {
            }
        }
        return false;
    }


}
