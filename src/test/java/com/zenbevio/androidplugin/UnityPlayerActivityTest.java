/*
 * Robolectric tests that start the manifest's launcher activity and check, through lines the
 * UnityPlayer writes to the log under its tag, that the activity shows a UnityPlayer and passes
 * headset changes to Unity as OnHeadSetCallBack 1 or 0. They also check that it stops reporting
 * after destroy and forwards only running-low and running-critical memory trims. Each test
 * launches its own activity, and start() leaves it resumed.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the game as the Android host does: the manifest's launcher intent, resolved by the package
 * manager. Run alone, this class is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

	private Activity launch() throws Exception {
		return start().get();
	}

	/**
	 * Resolves the launcher by class name, so the test follows whatever the manifest declares; the
	 * "unity" extra is added before launch, and setup() runs create, start and resume.
	 */
	private ActivityController<? extends Activity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtra("unity", "-force-gles30");
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the receivers before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> unityLog() {
		List<String> lines = new ArrayList<>();
		// Logs under other tags are ignored, so only calls that reach the player count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void launcherIntentStartsTheGameOnTheUnityPlayer() throws Exception {
		Activity activity = launch();
		assertTrue(activity instanceof UnityPlayerActivity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// The launch extra reaches the activity unchanged.
		assertEquals("-force-gles30", activity.getIntent().getStringExtra("unity"));
	}

	@Test
	public void wiredHeadsetPlugReachesUnity() throws Exception {
		launch();
		broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		// Plug then unplug must give exactly these two calls, in order.
		assertEquals(Arrays.asList("UnitySendMessage AndroidBridge OnHeadSetCallBack 1",
				"UnitySendMessage AndroidBridge OnHeadSetCallBack 0"), unityLog());
	}

	@Test
	public void destroyedActivityStopsReportingHeadsetPlugs() throws Exception {
		// Runs the whole lifecycle before the broadcast; an empty log means destroy stopped the
		// headset reports.
		start().pause().stop().destroy();
		broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(new ArrayList<String>(), unityLog());
	}

	@Test
	public void bluetoothHeadsetReportsOnlyConnectedAndDisconnected() throws Exception {
		launch();
		// Only the CONNECTED and DISCONNECTED states should each yield one call.
		for (int state : new int[]{BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED,
				BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED}) {
			broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
		}
		assertEquals(Arrays.asList("UnitySendMessage AndroidBridge OnHeadSetCallBack 1",
				"UnitySendMessage AndroidBridge OnHeadSetCallBack 0"), unityLog());
	}

	@Test
	public void onlyRunningLowAndCriticalTrimsReachThePlayer() throws Exception {
		Activity activity = launch();
		// MODERATE and UI_HIDDEN are ignored; LOW and CRITICAL each reach lowMemory once.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		assertEquals(Arrays.asList("lowMemory", "lowMemory"), unityLog());
	}
}
