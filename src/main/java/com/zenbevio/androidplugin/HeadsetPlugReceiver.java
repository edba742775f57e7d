/*
 * Turns wired headset plug broadcasts and Bluetooth headset connection changes into one true or
 * false listener call, and ignores any other action. Registering it for those actions is left to
 * its owner.
 */
package com.zenbevio.androidplugin;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	public interface HeadsetPlugListener {
		void onHeadsetPlug(boolean status);
	}

	/**
	 * Called on the receiver's delivery thread, the main thread unless it was registered with a
	 * handler.
	 */
	private final HeadsetPlugListener mListener;

	public HeadsetPlugReceiver(HeadsetPlugListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
			// A "state" of 1 means plugged in; a missing extra defaults to 0 and is reported as
			// unplugged.
			mListener.onHeadsetPlug(intent.getIntExtra("state", 0) == 1);
		} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			// The connecting and disconnecting states in between are not reported.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			if (state == BluetoothProfile.STATE_CONNECTED) {
				mListener.onHeadsetPlug(true);
			} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
				mListener.onHeadsetPlug(false);
			}
		}
	}
}
