/*
 * Posts expanded notifications that open the app: big text or a downloaded big picture, each
 * optionally with one action button. Every entry point goes through newBuilder, which builds the
 * launch intent, channel, icons and tap, and then through post, which notifies under a fresh id.
 * The picture path downloads on a new thread, then builds and posts on the main looper; a failed
 * download still posts, without the picture. nextId serves both as notification ids and as
 * PendingIntent request codes, and starts at the current time in seconds.
 */
package com.garbelix.wrapper.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garbelix.wrapper.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 富通知栏：大字样式1、3与大图样式2、4
 */
public class GPCRichNotificationHelper {

    private final static String TAG = "GPCRichNotificationHelper";

    /**
     * Each rich notification and each of its PendingIntents takes the next value, so a later
     * message neither replaces an earlier one nor overwrites its extras.
     */
    private final static AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * Input for one notification. intentExtra, originalData and extra go into the tap intent,
     * buttonName and buttonExtra are used only with a button, and imageUrl only by the picture
     * styles; the icons are resource ids.
     */
    public static class Config {
        public String title;
        public String content;
        public String extra;
        public String imageUrl;
        public String buttonName;
        public String buttonExtra;
        public int smallIcon;
        public int largeIcon;
        public Bundle intentExtra;
        public Bundle originalData;
    }

    public static void generateBigTextStyleOneNotification(Context context, Config config) {
        showBigText(context, config, false);
    }

    public static void generateBigTextStyleThreeNotification(Context context, Config config) {
        showBigText(context, config, true);
    }

    public static void generateBigPictureStyleTwoNotificationEx(Context context, Config config) {
        showBigPicture(context, config, false);
    }

    public static void generateBigPictureStyleFourNotificationEx(Context context, Config config) {
        showBigPicture(context, config, true);
    }

    /**
     * Builds and posts on the calling thread; the expanded view shows the full content.
     */
    private static void showBigText(Context context, Config config, boolean withButton) {
        Notification.Builder builder = newBuilder(context, config, withButton);
        if (builder != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(config.content));
            post(context, builder);
        }
    }

    /**
     * 子线程下载图片，下载结束后在主线程显示通知；下载失败则不带图片显示
     */
    private static void showBigPicture(final Context context, final Config config, final boolean withButton) {
        // Bound to the main looper, so the notification is built and posted on the main thread
        // whatever thread called in.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network read, hence the worker thread; null on any failure.
                final Bitmap picture = downloadBitmap(config.imageUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Notification.Builder builder = newBuilder(context, config, withButton);
                        if (builder != null) {
                            // Without a picture the notification keeps only its title and content,
                            // with no expanded style.
                            if (picture != null) {
                                builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
                            }
                            post(context, builder);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also yields
            // null.
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // An HTTP error status such as 404 throws here and ends in null as well; data that is
            // not an image makes decodeStream return null.
            InputStream inputStream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "download image failed: " + imageUrl, e);
            return null;
        } finally {
            // Null when the URL or openConnection failed first.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the notification on channel "1" with its tap, and the button when asked; null when
     * the app has no launch activity.
     */
    private static Notification.Builder newBuilder(Context context, Config config, boolean withButton) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LogUtils.w(TAG, "no launch activity");
            return null;
        }
        // If the launch activity is already in the task, activities above it are closed and that
        // instance receives the intent instead of a new one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (config.intentExtra != null) {
            intent.putExtras(config.intentExtra);
        }
        // Set after intentExtra, so these two win over same-named keys in it.
        intent.putExtra("originalData", config.originalData);
        intent.putExtra("extra", config.extra);

        Notification.Builder builder;
        // Channels exist from API 26 on; creating channel "1" again for each message does not add
        // a second channel.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String channelId = "1";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(config.smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.largeIcon))
                .setContentIntent(pendingIntent(context, intent))
                .setContentTitle(config.title)
                .setContentText(config.content)
                .setAutoCancel(true);
        if (withButton) {
            // A copy of the tap intent plus buttonExtra, so the button carries every tap extra
            // while the tap itself has no buttonExtra.
            Intent buttonIntent = new Intent(intent).putExtra("buttonExtra", config.buttonExtra);
            builder.addAction(new Notification.Action.Builder(null, config.buttonName, pendingIntent(context, buttonIntent)).build());
        }
        return builder;
    }

    /**
     * PendingIntent matching ignores extras, so only the request code tells two taps apart. One of
     * FLAG_IMMUTABLE or FLAG_MUTABLE is required when targeting API 31 and above.
     */
    private static PendingIntent pendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, nextId.incrementAndGet(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void post(Context context, Notification.Builder builder) {
        // Takes a counter value, not an id from the caller; one message with a button uses three
        // values, two for its PendingIntents and this one.
        int id = nextId.incrementAndGet();
        LogUtils.i(TAG, "notify rich notification id:" + id);
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }
}
