/*
 * Robolectric tests of AudioUtils' static checks, run against a launched UnityPlayerActivity.
 * HasAudioOutput must be true while any one audio route is on or the audio-output feature is
 * declared, GetOSVersion must equal the SDK level, and the private IsSpeakerOn must turn false
 * once a headset output sits beside the built-in speaker.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

	/**
	 * Built through setup(), so create, start and resume have run; JUnit makes a new instance, and
	 * so a new activity, for each test.
	 */
	private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final AudioManager audioManager = activity.getSystemService(AudioManager.class);

	@Test
	public void hasAudioOutputTakesAnyRouteOrTheFeature() {
		// With the feature off, only the routes below decide the result; each is switched off
		// again before the next, so one route is tested at a time.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, false);
		assertFalse(AudioUtils.HasAudioOutput(activity));

		audioManager.setBluetoothA2dpOn(true);
		assertTrue(AudioUtils.HasAudioOutput(activity));
		audioManager.setBluetoothA2dpOn(false);
		audioManager.setBluetoothScoOn(true);
		assertTrue(AudioUtils.HasAudioOutput(activity));
		audioManager.setBluetoothScoOn(false);
		audioManager.setWiredHeadsetOn(true);
		assertTrue(AudioUtils.HasAudioOutput(activity));
		audioManager.setWiredHeadsetOn(false);
		audioManager.setSpeakerphoneOn(true);
		assertTrue(AudioUtils.HasAudioOutput(activity));
		audioManager.setSpeakerphoneOn(false);
		assertFalse(AudioUtils.HasAudioOutput(activity));

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
		assertTrue(AudioUtils.HasAudioOutput(activity));
	}

	@Test
	public void osVersionIsTheSdkLevel() {
		// Expects the SDK level the tests run under, so it must follow any change to that level.
		assertEquals(35, AudioUtils.GetOSVersion());
	}

	@Test
	public void speakerIsOffWhileAnyHeadsetOutputIsConnected() throws Exception {
		// The game's C# reaches this private method over JNI, which ignores access.
		Method isSpeakerOn = AudioUtils.class.getDeclaredMethod("IsSpeakerOn", Activity.class);
		isSpeakerOn.setAccessible(true);
		ShadowAudioManager shadow = shadowOf(audioManager);

		shadow.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
		assertTrue((Boolean) isSpeakerOn.invoke(null, activity));
		shadow.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_USB_HEADSET)));
		assertFalse((Boolean) isSpeakerOn.invoke(null, activity));
	}

	private static AudioDeviceInfo device(int type) {
		// Builds a device with only its type set.
		return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
	}
}
