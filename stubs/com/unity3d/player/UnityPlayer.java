/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It is a plain
 * FrameLayout that writes what the game's Java side hands it to android.util.Log.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "UnityPlayer";

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
		Log.i(TAG, "UnitySendMessage " + gameObject + " " + methodName + " " + parameter);
	}

	public void lowMemory() {
		Log.i(TAG, "lowMemory");
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
