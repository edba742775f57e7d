/*
 * Activity whose whole content is a UnityPlayer created in onCreate, with resume, pause and
 * destroy forwarded to that player.
 */
package com.garbelix.wrapper.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class USDKActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		mUnityPlayer.destroy();
		super.onDestroy();
	}

	/**
	 * Returns the command line unchanged; a subclass may override it to change it.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine) {
		return cmdLine;
	}
}
