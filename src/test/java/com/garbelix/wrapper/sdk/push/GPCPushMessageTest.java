/*
 * Robolectric tests of GPCPushMessage: reading a message from a Bundle or JSON, and what notify
 * posts and records. Plain messages post under the caller's id 7, rich layouts 1 to 4 post through
 * GPCRichNotificationHelper under ids of their own, and suppressed messages post and record
 * nothing. Posted notifications are read back through ShadowNotificationManager, tap intents
 * through the PendingIntent shadows, and recorded states from GPCMessageMarker's preferences file.
 * The picture test serves a real PNG from a local HTTP server and polls the main looper until the
 * downloads finish.
 */
package com.garbelix.wrapper.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garbelix.wrapper.sdk.push.strategy.GPCPushMessageFliter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenbevio.androidplugin.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GPCPushMessageTest {

    /**
     * Used as both the small and the large icon; any drawable resource the platform ships works.
     */
    private static final int ICON = android.R.drawable.sym_def_app_icon;
    /**
     * Each test gives every key the value "v-" plus the key, so a getter that reads the wrong key
     * fails; assertMessage checks all of them except m_source.
     */
    private static final String[] KEYS = {"msg", "m_crm", "m_qid", "m_display", "m_source", "extra",
            "ex_layout", "ex_title", "ex_content", "ex_image_url", "ex_button_name", "ex_button_extra"};

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Records every notify call with its id, without a real status bar.
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    /** A plain message "Hello" with id q1, then the given key and value pairs. */
    private static Bundle payload(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", "Hello");
        bundle.putString("m_qid", "q1");
        bundle.putString("extra", "e1");
        // Pairs after the defaults replace them, so payload("m_qid", "q2") changes the id; an odd
        // count throws out of bounds.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    private void notify(Bundle payload, boolean inGame) {
        // Fixed title "Title" and notification id 7, which plain messages use.
        GPCPushMessage.create(payload).notify(context, ICON, ICON, "Title", 7, inGame);
    }

    private String recordedState(String messageId) {
        // Same file name GPCMessageMarker writes under its TAG; null means nothing was recorded
        // for that id.
        return context.getSharedPreferences("GPCMessageMarker", Context.MODE_PRIVATE).getString(messageId, null);
    }

    private static String text(Notification notification, String key) {
        // A missing text extra throws here, failing the test instead of asserting.
        return notification.extras.getCharSequence(key).toString();
    }

    private static Intent tap(Notification notification) {
        // The Intent the PendingIntent was created with, extras included.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void assertMessage(GPCPushMessage message) {
        assertEquals("v-msg", message.getMsg());
        assertEquals("v-m_crm", message.getCrmInfo());
        assertEquals("v-m_qid", message.getMessageId());
        assertEquals("v-m_display", message.getDisplay());
        assertEquals("v-extra", message.getExtra());
        assertEquals("v-ex_layout", message.getLayout());
        assertEquals("v-ex_title", message.getTitle());
        assertEquals("v-ex_content", message.getContent());
        assertEquals("v-ex_image_url", message.getImageUrl());
        assertEquals("v-ex_button_name", message.getButtonName());
        assertEquals("v-ex_button_extra", message.getButtonExtra());
    }

    @Test
    public void createFromBundleReadsEveryKey() {
        Bundle bundle = new Bundle();
        for (String key : KEYS) {
            bundle.putString(key, "v-" + key);
        }
        assertMessage(GPCPushMessage.create(bundle));
        // A null Bundle yields null rather than an empty message.
        assertNull(GPCPushMessage.create((Bundle) null));
    }

    @Test
    public void createFromJsonReadsEveryKeyAndNeedsMsgIdAndExtra() throws Exception {
        JSONObject json = new JSONObject();
        for (String key : KEYS) {
            json.put(key, "v-" + key);
        }
        assertMessage(GPCPushMessage.create(json));
        for (String required : new String[]{"msg", "m_qid", "extra"}) {
            // Copied through its string form so each removal starts from the full object.
            JSONObject missing = new JSONObject(json.toString());
            missing.remove(required);
            assertNull(required, GPCPushMessage.create(missing));
        }
    }

    @Test
    public void plainNotificationOpensTheGameAndIsRecorded() {
        // Layout "0" selects the plain notification; state "5" comes from the app's process being
        // in the foreground.
        notify(payload("ex_layout", "0"), true);

        Notification notification = notifications.getNotification(7);
        assertEquals("1", notification.getChannelId());
        assertEquals("Title", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(notification, Notification.EXTRA_TEXT));
        Intent tap = tap(notification);
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("q1", tap.getStringExtra("messageId"));
        // The tap carries messageId and messageState, the extras receiveMessage(Context, Intent)
        // reads.
        assertEquals("5", tap.getStringExtra("messageState"));
        assertEquals("5", recordedState("q1"));
    }

    @Test
    public void crmEmptySdkAndFilteredMessagesPostNothing() {
        // An m_crm value, an empty msg and m_source "1" each suppress the message, as does a
        // filter answering false.
        notify(payload("m_crm", "crm"), true);
        notify(payload("msg", ""), true);
        notify(payload("m_source", "1"), true);
        GPCPushMessage filtered = GPCPushMessage.create(payload());
        filtered.setPushMessageFliter(new GPCPushMessageFliter() {
            @Override
            public boolean canShow(boolean show) {
                return false;
            }
        });
        filtered.notify(context, ICON, ICON, "Title", 7, true);
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Suppressed messages are not recorded either.
        assertNull(recordedState("q1"));
    }

    @Test
    public void inGameStateRecordsButPostsOnlyWhenNotifyAllowsIt() {
        // inGame is false while the process is in the foreground: the message is recorded as "5"
        // but posted for neither the plain nor a rich layout.
        notify(payload(), false);
        notify(payload("m_qid", "q2", "ex_layout", "1"), false);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals("5", recordedState("q1"));
        assertEquals("5", recordedState("q2"));

        // With no running processes getMessageState returns "0", and then the message is posted
        // and recorded with that state.
        shadowOf(context.getSystemService(ActivityManager.class))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        notify(payload("m_qid", "q3"), false);
        assertEquals("0", tap(notifications.getNotification(7)).getStringExtra("messageState"));
        assertEquals("0", recordedState("q3"));
    }

    @Test
    public void bigTextLayoutsPostNewNotificationsWithTheirButton() {
        notify(payload("ex_layout", "1", "ex_content", "Body"), true);
        notify(payload("ex_layout", "3", "ex_title", "Rich", "ex_content", "Body",
                "ex_button_name", "Play", "ex_button_extra", "b1"), true);

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        // Rich layouts never post under the caller's id.
        assertNull(notifications.getNotification(7));
        // Notification order is not relied on; layout one is the one without actions.
        Notification one = posted.get(0).actions == null ? posted.get(0) : posted.get(1);
        Notification three = posted.get(0).actions == null ? posted.get(1) : posted.get(0);
        // Layout one sends no ex_title and keeps the caller's title; layout three uses its
        // ex_title.
        assertEquals("Title", text(one, Notification.EXTRA_TITLE));
        assertEquals("Rich", text(three, Notification.EXTRA_TITLE));
        for (Notification notification : posted) {
            assertEquals("1", notification.getChannelId());
            // The big-text extra holds ex_content for both layouts.
            assertEquals("Body", text(notification, Notification.EXTRA_BIG_TEXT));
            Intent tap = tap(notification);
            assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("q1", tap.getStringExtra("messageId"));
            assertEquals("e1", tap.getStringExtra("extra"));
        }
        assertEquals("Play", three.actions[0].title.toString());
        assertEquals("b1", shadowOf(three.actions[0].actionIntent).getSavedIntent().getStringExtra("buttonExtra"));
        // buttonExtra reaches only the button's intent, not the tap.
        assertNull(tap(three).getStringExtra("buttonExtra"));
    }

    @Test
    public void unknownLayoutFallsBackToThePlainNotification() {
        // Layout "9" has no rich form and falls back to the plain notification under id 7.
        notify(payload("ex_layout", "9"), true);
        assertEquals("Hello", text(notifications.getNotification(7), Notification.EXTRA_TEXT));
    }

    @Test
    public void originalDataReachesTheRichNotificationsTap() {
        Bundle original = new Bundle();
        original.putString("m_qid", "q1");
        GPCPushMessage message = GPCPushMessage.create(payload("ex_layout", "1"));
        // It reaches the rich notification's tap as the Bundle extra "originalData".
        message.setOriginalData(original);
        message.notify(context, ICON, ICON, "Title", 7, true);
        Bundle tapped = tap(notifications.getAllNotifications().get(0)).getBundleExtra("originalData");
        assertEquals("q1", tapped.getString("m_qid"));
    }

    @Test
    public void pictureLayoutsPostOnceTheFetchEnds() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A valid 4x4 PNG, so BitmapFactory can decode it.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] picture = png.toByteArray();
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, picture.length);
                exchange.getResponseBody().write(picture);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            notify(payload("ex_layout", "2", "ex_image_url", base + "/picture.png"), true);
            notify(payload("ex_layout", "4", "ex_image_url", base + "/picture.png", "ex_button_name", "Play"), true);
            // No context matches this path, so the server answers 404 and this notification posts
            // without a picture.
            notify(payload("ex_layout", "2", "ex_image_url", base + "/missing.png"), true);
            // Downloads run on real threads, so this waits up to 200 rounds of 25 ms, 5 seconds in
            // all, idling the main looper each round so the posting Runnables run.
            for (int i = 0; i < 200 && notifications.getAllNotifications().size() < 3; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped even if a notify call throws.
            server.stop(0);
        }

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(3, posted.size());
        assertNull(notifications.getNotification(7));
        int withPicture = 0;
        int withButton = 0;
        for (Notification notification : posted) {
            if (notification.extras.getParcelable(Notification.EXTRA_PICTURE) != null) {
                withPicture++;
            }
            if (notification.actions != null) {
                assertEquals("Play", notification.actions[0].title.toString());
                // The button notification comes from layout 4, whose download succeeded.
                assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
                withButton++;
            }
        }
        // Two successful downloads and one missing picture; only layout 4 has a button.
        assertEquals(2, withPicture);
        assertEquals(1, withButton);
    }
}
