/*
 * Answers audio-routing questions for a native caller from live AudioManager and PackageManager
 * state fetched through the passed Activity on every call, so nothing is cached and each result
 * reflects the moment of the call.
 */
package com.zenbevio.androidplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;

public class AudioUtils {
    /**
     * Active routes are checked first and the first one on returns true; only when none is on does
     * it fall back to whether the device declares the audio-output feature, so a device with every
     * route off but audio hardware present still yields true.
     */
    public static boolean HasAudioOutput(Activity activity){
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PackageManager packageManager = activity.getPackageManager();
        if (audioManager.isBluetoothA2dpOn()) {
            return true;
        }else if (audioManager.isBluetoothScoOn()) {
            return true;
        } else if (audioManager.isWiredHeadsetOn()) {
            return true;
        } else if (audioManager.isSpeakerphoneOn()) {
            return true;
        } else if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the raw API level, e.g. 26 on Android 8.0, leaving version comparisons to the
     * caller.
     */
    public static int GetOSVersion(){
        return Build.VERSION.SDK_INT;

    }

    // The speaker counts as on only while no headset-type output device is connected.
    private static boolean IsSpeakerOn(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // From API 26 the list also matches USB headsets; below that a USB headset is caught only
        // if it reports the generic USB device type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Integer[] HeadsetDevices = {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_USB_DEVICE
            };
            // One matching output device ends the scan with false; if no device matches, including
            // an empty list, the method falls through to true.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (Arrays.asList(HeadsetDevices).contains(device.getType())) {
                    return false;
                }
            }
        }else{
            Integer[] HeadsetDevices = {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_DEVICE
            };
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (Arrays.asList(HeadsetDevices).contains(device.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

}
