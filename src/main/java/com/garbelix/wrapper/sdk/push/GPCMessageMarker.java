/*
 * Reports whether this app's own process is the foreground process, as state "5" or "0", and
 * stores a message id with such a state in private SharedPreferences. getMessageState computes the
 * state and either receiveMessage overload saves it. The Intent overload reads the messageId and
 * messageState extras that notification taps carry.
 */
package com.garbelix.wrapper.sdk.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.garbelix.wrapper.util.LogUtils;

import java.util.List;

/**
 * Tells whether the game is on screen, and records each received push message's id with its state.
 */
public class GPCMessageMarker {

    /**
     * Also names the SharedPreferences file the states go to, so renaming it moves where states
     * are written and read.
     */
    private final static String TAG = "GPCMessageMarker";

    /**
     * State of a message received while the app's own process is in the foreground.
     */
    private final static String STATE_IN_GAME = "5";

    private final static String STATE_IN_BACKGROUND = "0";

    /**
     * Scans the running processes for the caller's pid with foreground importance; a null list or
     * no match yields "0".
     */
    public static String getMessageState(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return STATE_IN_GAME;
                }
            }
        }
        return STATE_IN_BACKGROUND;
    }

    public static void receiveMessage(Context context, String messageId, String messageState) {
        LogUtils.d(TAG, "receiveMessage messageId:" + messageId + " messageState:" + messageState);
        // A repeated id overwrites its earlier state; apply() writes asynchronously.
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(messageId, messageState).apply();
    }

    public static void receiveMessage(Context context, Intent intent) {
        receiveMessage(context, intent.getStringExtra("messageId"), intent.getStringExtra("messageState"));
    }
}
