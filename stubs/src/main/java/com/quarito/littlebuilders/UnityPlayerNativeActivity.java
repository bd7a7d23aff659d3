package com.quarito.littlebuilders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the Unity engine's player activity, which is not rebuilt here: it shows one solid
 * view where the game would run.
 */
public class UnityPlayerNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View gameView = new View(this);
		gameView.setBackgroundColor(0xFF2E7D32);
		setContentView(gameView);
	}
}
