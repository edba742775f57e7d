/*
 * Models one push message, built from a Bundle or a JSON object, and decides whether and how to
 * show it as a system notification. notify runs showNotificationIfNeed, which applies the CRM,
 * empty-message, SDK-source and optional filter checks, then picks a rich template by the layout
 * value or falls back to a plain notification. Both display paths record the message with
 * GPCMessageMarker first and then may stop early depending on the returned message state and the
 * inGame flag. The plain path builds an Intent to the app's launch activity and posts through a
 * channel-based builder on API 26 and up, or a legacy builder below that.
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
import android.text.TextUtils;

import com.garbelix.wrapper.sdk.push.strategy.GPCPushMessageFliter;
import com.garbelix.wrapper.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.json.JSONObject;

/**
 * 推送消息对象结构类
 */
public class GPCPushMessage {

    private final static String TAG = "GPCPushMessage";

    /**
     * 推送消息内容
     */
    private String msg;

    /**
     * CRM推送消息内容
     */
    private String crmInfo;

    /**
     * 推送消息id
     */
    private String messageId;

    /**
     * 推送消息是否需要显示（显示在{推送消息列表}在）
     */
    private String display;

    /**
     * 推送消息的来源标识：当值为1的时候，这条推送消息是通过SDK发出
     */
    private String messageSource;

    /**
     * Optional extra gate consulted only in isShowNotification, after the built-in checks pass; it
     * must be set before notify to have any effect, and null means no extra filtering.
     */
    private GPCPushMessageFliter fliter;


    /* -- 以下字段用于扩展富通知栏，普通通知栏不需要以下字段 start -- */
    /*
                                layout
                                 值为1，富通知样式为大字样式1
                                 值为2，富通知样式为大图样式2
                                 值为3，富通知样式为大字样式3
                                 值为4，富通知样式为大图样式4
                                 没有值或者值为0，富通知样式为普通通知样式
    */
    private String layout = "0";

    /*
    标题
     */
    private String title;
    /*
    内容
     */
    private String content;
    /*
    图片链接
     */
    private String imageUrl;
    /*

    按钮文案
     */
    private String buttonName;
    /*
    按钮跳转
     */
    private String buttonExtra;
    /*
    extra
     */
    private String extra;

    /* -- 以下字段用于扩展富通知栏，普通通知栏不需要以下字段 end -- */
    private Bundle originalData;//原始数据
    /**
     * @param msg           推送消息内容
     * @param crmInfo       CRM推送消息内容
     * @param messageId     推送消息id
     * @param display       推送消息是否需要显示（显示在{推送消息列表}在）
     * @param messageSource
     */
    public GPCPushMessage(String msg, String crmInfo, String messageId, String display, String messageSource) {
        // This form leaves layout at its default "0" and every rich field null, so
        // showNotificationIfNeed always takes the plain path for such a message.
        this.msg = msg;
        this.crmInfo = crmInfo;
        this.messageId = messageId;
        this.display = display;
        this.messageSource = messageSource;
    }

    /**
     * @param msg           推送消息内容
     * @param crmInfo       CRM推送消息内容
     * @param messageId     推送消息id
     * @param display       推送消息是否需要显示（显示在{推送消息列表}在）
     * @param messageSource
     * @param layout
     * @param title
     * @param content
     * @param imageUrl
     * @param buttonName
     * @param buttonExtra
     * @param extra
     */
    public GPCPushMessage(String msg, String crmInfo, String messageId, String display, String messageSource,String layout, String title, String content, String imageUrl, String buttonName, String buttonExtra, String extra) {
        // The factories may pass layout as null (missing Bundle key) or "" (missing JSON key);
        // both count as plain in showNotificationIfNeed, just like "0".
        this.msg = msg;
        this.crmInfo = crmInfo;
        this.messageId = messageId;
        this.display = display;
        this.messageSource = messageSource;
        this.layout = layout;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.buttonName = buttonName;
        this.buttonExtra = buttonExtra;
        this.extra = extra;
    }
    /**
     * Stored only; the filter is read on each later notify call, so replacing it affects
     * subsequent notifications.
     */
    public void setPushMessageFliter(GPCPushMessageFliter fliter) {
        this.fliter = fliter;
    }

    /**
     * The title argument is the fallback title; a rich message's own title field takes precedence
     * in showRichNotification.
     */
    public void notify(Context context, int largeIcon, int smallIcon, String title, int id, boolean inGame) {
        showNotificationIfNeed(context, largeIcon, smallIcon, title, id, inGame);
    }

    /**
     * 根据消息决定是否显示通知栏
     * 静默消息不显示通知栏
     */
    private void showNotificationIfNeed(Context context, int largeIcon, int smallIcon, String title, int id, boolean inGame) {
        if (isShowNotification()) {//是否显示通知栏
            // Example: layout "2" goes to the big-picture template, while null, "" or "0" go
            // plain; an unknown value such as "7" enters the rich path and falls back to plain
            // there.
            if (!TextUtils.isEmpty(layout) && !"0".equals(layout)) {//传入layout的，则走富通知栏逻辑
                showRichNotification(context, largeIcon, smallIcon, title, id, inGame);
            } else {//无layout的，默认普通模板
                showNotification(context, largeIcon, smallIcon, title, id, inGame);
            }
        }
    }

    /**
     * 是否显示通知栏
     * 以下情况不显示通知栏：
     * 1.CRM消息
     * 2.消息为空
     * 3.消息来源为SDK（m_source=1，通过SDK发送，则不显示到通知栏）
     *
     * @return true:显示
     */
    private boolean isShowNotification() {
        // Example: crmInfo "", msg "hi", messageSource "1" is suppressed because of the SDK
        // source; the same message with messageSource "" or null passes on to the filter check.
        if (!TextUtils.isEmpty(crmInfo) || TextUtils.isEmpty(msg) || (!TextUtils.isEmpty(messageSource) && TextUtils.equals(messageSource, "1"))) {
            LogUtils.w(TAG, "!TextUtils.isEmpty(crmInfo) || TextUtils.isEmpty(msg)|| (!TextUtils.isEmpty(messageSource) && TextUtils.equals(messageSource, \"1\"))");
            return false;
        }
        if (null != fliter) {
            // The filter can only veto messages that already passed the checks above; it cannot
            // force a CRM or empty message to show.
            return fliter.canShow(true);
        }
        return true;
    }

    private int randomIntValue() {
        Random random = new Random();
        // Result lies in 0 to 49999 and serves as the PendingIntent request code; PendingIntents
        // whose intents differ only in extras are matched when the request code is equal, so
        // varying it keeps FLAG_UPDATE_CURRENT from overwriting an earlier notification's
        // messageId, though collisions remain possible.
        int value = random.nextInt(50000);
        LogUtils.i(TAG, "randomIntValue:" + value);
        return value;
    }

    /**
     * 显示富通知栏
     * @param context
     * @param largeIcon
     * @param smallIcon
     * @param title
     * @param id
     * @param inGame
     */

    private void showRichNotification(Context context, int largeIcon, int smallIcon, String title, int id, boolean inGame) {
        String messageState = GPCMessageMarker.getMessageState(context);
        LogUtils.i(TAG, "showRichNotification messageState:" + messageState + " notify in game:" + inGame);
        // Receipt is recorded before the early return below, so a message is recorded even when no
        // notification appears.
        GPCMessageMarker.receiveMessage(context, messageId, messageState);
        // With inGame false and state "5", nothing is shown; every other combination continues to
        // build the notification.
        if (!inGame && "5".equals(messageState)) {
            //如果游戏内不进行通知栏显示，则处理完缓存数据后进行返回
            return;
        }
        // These extras carry the same messageId and messageState keys as the plain path's Intent,
        // handed to the helper through config.intentExtra.
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putString("messageState", messageState);
        GPCRichNotificationHelper.Config config = new GPCRichNotificationHelper.Config();
        config.title = this.title;
        // Example: a message with ex_title "Sale" shows "Sale"; with ex_title empty or null the
        // caller's title argument is used instead.
        if (TextUtils.isEmpty(config.title)) {
            config.title = title;
        }
        config.content = content;
        config.extra = extra;
        config.imageUrl = imageUrl;
        config.buttonName = buttonName;
        config.buttonExtra = buttonExtra;
        config.smallIcon = smallIcon;
        config.largeIcon = largeIcon;
        config.intentExtra = bundle;
        // originalData is only set through setOriginalData; if that was never called the helper
        // receives null here.
        config.originalData = originalData;
        LogUtils.i(TAG, "layout : " + layout);
        if ("1".equals(layout)) {
            GPCRichNotificationHelper.generateBigTextStyleOneNotification(context, config);
        } else if ("2".equals(layout)) {
            GPCRichNotificationHelper.generateBigPictureStyleTwoNotificationEx(context, config);
        } else if ("3".equals(layout)) {
            GPCRichNotificationHelper.generateBigTextStyleThreeNotification(context, config);
        } else if ("4".equals(layout)) {
            GPCRichNotificationHelper.generateBigPictureStyleFourNotificationEx(context, config);
        } else {//未知layout，默认普通模板
            // The fallback receives the caller's title argument, not this.title, and repeats the
            // marker and state checks itself.
            showNotification(context, largeIcon, smallIcon, title, id, inGame);
        }

    }

    private void showNotification(Context context, int largeIcon, int smallIcon, String title, int id, boolean inGame) {

        Class<?> launchActivityCls = getLaunchActivity(context);
        // No launch activity means no Intent target, so the message is neither recorded nor shown
        // on this path.
        if (launchActivityCls == null) {
            return;
        }
        String messageState = GPCMessageMarker.getMessageState(context);
        LogUtils.i(TAG, "messageState:" + messageState + " notify in game:" + inGame);
        //Define Activity Flag
        final int backLaunchflag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

        Intent intent = new Intent(context, launchActivityCls);

        // Bundle 保存必要数据
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putString("messageState", messageState);
        intent.putExtras(bundle);
        // CLEAR_TOP with SINGLE_TOP makes a tap reuse a running launch activity (delivered as a
        // new intent) and closes any activities above it, instead of stacking a new copy.
        intent.setFlags(backLaunchflag);
        //生成Android流程通知中心所需数据
        GPCMessageMarker.receiveMessage(context, intent);
        // The marker has already seen the Intent with its extras at this point, so the suppressed
        // case still gets recorded.
        if (!inGame && "5".equals(messageState)) {
            //如果游戏内不进行通知栏显示，则处理完缓存数据后进行返回
            return;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                randomIntValue(),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // NotificationChannel and the channel-aware Builder exist only from API 26, the first level
        // above N_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            notifyCompatForApi25(context, largeIcon, smallIcon, title, contentIntent, id);
        } else {
            Notification notification = getNotificationCompatForApi19(context, largeIcon, smallIcon, title, contentIntent);
            // Auto-cancel removes the notification once the user taps it, matching
            // setAutoCancel(true) on the API 26 path.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Assignment replaces all defaults, so only the default light is used, with no default
            // sound or vibration.
            notification.defaults = Notification.DEFAULT_LIGHTS;//设置通知 默认闪光
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already in use replaces that earlier notification rather than
            // adding a second one.
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * 产生notification
     *
     * @param context
     * @param largeIcon
     * @param smallIcon
     * @param title
     * @param contentIntent
     * @return
     */
    private Notification getNotification(Context context, int largeIcon, int smallIcon, String title, PendingIntent contentIntent) {
        // The Notification is built by direct field assignment and setLatestEventInfo is looked up
        // by reflection, so the class compiles regardless of whether that method exists on the
        // platform.
        Notification notification = new Notification();
        notification.icon = smallIcon;
        notification.largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        try {
            Method method = notification.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class,
                    PendingIntent.class);
            // Passes title as the content title and msg as the content text, the same pairing the
            // builder paths use.
            method.invoke(notification, context, title, msg, contentIntent);
        } catch (NoSuchMethodException e1) {
            // Every reflection failure is only logged; the notification is still returned, with
            // icons but without title, text or tap action.
            LogUtils.w(TAG, "Method not found", e1);
        } catch (IllegalAccessException e) {
            LogUtils.w(TAG, "Method not found", e);
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "Method not found", e);
        } catch (InvocationTargetException e) {
            LogUtils.w(TAG, "Method not found", e);
        }
        return notification;
    }

    /**
     * 获取适配19API的Notification
     *
     * @param context
     * @param largeIcon
     * @param smallIcon
     * @param title
     * @param contentIntent
     * @return
     */
    private Notification getNotificationCompatForApi19(Context context, int largeIcon, int smallIcon, String title, PendingIntent contentIntent) {
        // A resource id that cannot be decoded yields a null bitmap, which the builder accepts as
        // no large icon.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        return new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIconBitmap)
                .setContentIntent(contentIntent)
                .build();
    }


    /**
     * 适配25以上API简单实现
     *
     * @param context       上下文对象
     * @param largeIcon     大图标
     * @param smallIcon     小图标
     * @param title         标题
     * @param contentIntent intent
     * @param id            通知id
     */
    private void notifyCompatForApi25(Context context, int largeIcon, int smallIcon, String title, PendingIntent contentIntent, int id) {
        //创建通知管理
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //创建ChannelId
        String channelId = "1";
        //创建ChannelName
        String channelName = "Channel1";
        // A fixed id "1" means every plain notification shares one channel across calls.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        //设置通知出现时的闪光为绿色；注意：硬件需要支持闪光（这里可能有些Android系列手机不支持闪光灯）
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        //设置是否应在桌面图标右上角展示小红点
        notificationChannel.setShowBadge(true);
        // Creating a channel whose id already exists does not change its importance, lights or
        // badge settings, so edits to those lines reach only installs that have never created
        // channel "1".
        notificationManager.createNotificationChannel(notificationChannel);
        //设置Notification
        Notification.Builder builder = new Notification.Builder(context, channelId);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        builder.setSmallIcon(smallIcon)
                .setLargeIcon(bitmap)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(msg)
                .setNumber(1);
        Notification notification = builder.build();
        //显示Notification
        notificationManager.notify(id, notification);
    }

    private interface OnDownloadBitmapListener {
        void onDownloadBitmapFinish(Bitmap bitmap);
    }

    /**
     * Uses the same keys that create(Bundle) reads for msg, m_qid, m_display and m_crm, plus the
     * current marker state under m_state; m_source and the ex_ rich fields are not written.
     */
    private Bundle getBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("m_qid", messageId);
        bundle.putString("m_display", display);
        bundle.putString("m_crm", crmInfo);
        bundle.putString("m_state", GPCMessageMarker.getMessageState(context));
        return bundle;
    }

    public Class<?> getLaunchActivity(Context context) {
        Class<?> activityClass = null;
        try {
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            // Any failure here, including a package with no launch Intent, is caught below and
            // yields null.
            String launchActivityName = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
            // Class.forName resolves the name through this class's own class loader.
            activityClass = Class.forName(launchActivityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activityClass;
    }

    /**
     * 创建一个{@link GPCPushMessage}对象
     *
     * @param bundle
     * @return
     */
    public static GPCPushMessage create(Bundle bundle) {
        // A null bundle returns null, so callers must check the result before calling notify.
        GPCPushMessage pushMessage = null;
        if (bundle != null) {
            String msg = bundle.getString("msg");
            String crmInfo = bundle.getString("m_crm");
            String id = bundle.getString("m_qid");
            String display = bundle.getString("m_display");
            String messageSource = bundle.getString("m_source");
            String extra = bundle.getString("extra");
            // Missing ex_ keys leave the rich fields null, which showNotificationIfNeed treats as
            // plain.
            String layout = bundle.getString("ex_layout");
            String title = bundle.getString("ex_title");
            String content = bundle.getString("ex_content");
            String img_url = bundle.getString("ex_image_url");
            String button_name = bundle.getString("ex_button_name");
            String button_extra = bundle.getString("ex_button_extra");

            LogUtils.d(TAG, "msg:" + msg + ",crm:" + crmInfo + ",qid:" + id + ",display:" + display + ",source:" + messageSource);
            LogUtils.d(TAG, "extra:" + extra + ",layout:" + layout + ",title:" + title + ",content:" + content + ",imageUrl:" + img_url + ",buttonName:"
                    + button_name + ",buttonExtra:" + button_extra);

            pushMessage = new GPCPushMessage(msg, crmInfo, id, display, messageSource, layout, title, content, img_url, button_name, button_extra, extra);
        }
        return pushMessage;
    }

    /**
     * 创建一个{@link GPCPushMessage}对象
     *
     * @param jsonObject
     * @return
     */
    public static GPCPushMessage create(JSONObject jsonObject) {
        GPCPushMessage pushMessage = null;
        try {
            // msg, m_qid and extra are read with getString, which throws when a key is absent; the
            // catch below then returns null, as it also does for a null jsonObject.
            String msg = jsonObject.getString("msg");
            String id = jsonObject.getString("m_qid");

            // Optional fields default to "" when missing or JSON null, so isShowNotification sees
            // empty strings rather than null.
            String crmInfo = "";
            if (!jsonObject.isNull("m_crm")) {
                crmInfo = jsonObject.getString("m_crm");
            }
            String display = "";
            if (!jsonObject.isNull("m_display")) {
                display = jsonObject.getString("m_display");
            }
            String messageSource = "";
            if (!jsonObject.isNull("m_source")) {
                messageSource = jsonObject.getString("m_source");
            }

            String extra = jsonObject.getString("extra");
            // optString gives "" for a missing key, so a message without ex_layout shows as plain.
            String layout = jsonObject.optString("ex_layout");
            String title = jsonObject.optString("ex_title");
            String content = jsonObject.optString("ex_content");
            String img_url = jsonObject.optString("ex_image_url");
            String button_name = jsonObject.optString("ex_button_name");
            String button_extra = jsonObject.optString("ex_button_extra");

            LogUtils.d(TAG, "msg:" + msg + ",crm:" + crmInfo + ",qid:" + id + ",display:" + display + ",source:" + messageSource);
            LogUtils.d(TAG, "extra:" + extra + ",layout:" + layout + ",title:" + title + ",content:" + content + ",imageUrl:" + img_url + ",buttonName:"
                    + button_name + ",buttonExtra:" + button_extra);

            pushMessage = new GPCPushMessage(msg, crmInfo, id, display, messageSource, layout, title, content, img_url, button_name, button_extra, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    /**
     * 获取消息内容
     *
     * @return String
     */
    public String getMsg() {
        return msg;
    }

    /**
     * 获取CRM推送消息内容
     *
     * @return String
     */
    public String getCrmInfo() {
        return crmInfo;
    }

    /**
     * 获取消息ID
     *
     * @return String
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * 获取是否需要显示（显示在{推送消息列表}在）
     *
     * @return String
     */
    public String getDisplay() {
        return display;
    }

    public String getLayout() {
        return layout;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getButtonExtra() {
        return buttonExtra;
    }

    public String getExtra() {
        return extra;
    }
    /**
     * 设置原始数据
     *
     * @param originalData
     */
    public void setOriginalData(Bundle originalData) {
        // Passed through to rich notifications only, as config.originalData.
        this.originalData = originalData;
    }

    public Bundle getOriginBundle(Bundle originBundle) {
        // Returns the Bundle stored by setOriginalData, or null if it was never set; the argument
        // is not read.
        return originalData;
    }

}
