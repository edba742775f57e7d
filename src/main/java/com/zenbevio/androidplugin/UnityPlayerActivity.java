/*
 * Hosts the Unity player and forwards headset connection changes to the game: onCreate registers a
 * receiver for wired plug and Bluetooth headset broadcasts, its callback sends "1" or "0" to the
 * AndroidBridge object through SendUnity, and onDestroy unregisters that same receiver.
 */
package com.zenbevio.androidplugin;

import android.bluetooth.BluetoothHeadset;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.garbelix.wrapper.unity.USDKActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends USDKActivity {

	private HeadsetPlugReceiver mHeadsetPlugReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Request window features before any other access to the Window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The "unity" extra goes through the overridable hook and is written back, so a subclass
		// can rewrite the player's command line.
		String unityCommandLineArguments = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));

		getIntent().putExtra("unity", unityCommandLineArguments);

		mHeadsetPlugReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugListener() {

			@Override
			public void onHeadsetPlug(boolean status) {
				UnityPlayerActivity.SendUnity("OnHeadSetCallBack", (status) ? "1" : "0");
			}
		});
		IntentFilter headsetPlugfilter = new IntentFilter();
		headsetPlugfilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		headsetPlugfilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		// Both actions share one receiver instance, so wired and Bluetooth events reach the same
		// callback.
		registerReceiver(mHeadsetPlugReceiver, headsetPlugfilter);
	}

		@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering relies on onCreate having registered this receiver; Android throws if it
		// was never registered.
		unregisterReceiver(mHeadsetPlugReceiver);
		super.onDestroy();
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the two running-low levels ask the player to release memory; other trim levels just
		// reach the superclass.
		if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	private static void SendUnity(String MethodName, String parameter) {
		// Exceptions from the send are logged, not rethrown, so they never escape into the
		// broadcast callback.
		try {
			UnityPlayer.UnitySendMessage("AndroidBridge", MethodName, parameter);
		} catch (Exception e) {
			String error = "SendUnity failed method:" + MethodName + "param:" + parameter + ", got exception:" + e.toString();
			Log.e("UnityPlayerActivity", error);
		}
	}

	/*
	* Override to alter the command line arguments passed to the Unity player.
	*/
	@Override
	protected String updateUnityCommandLineArguments(String cmdLine) {
		return cmdLine;
	}
}
