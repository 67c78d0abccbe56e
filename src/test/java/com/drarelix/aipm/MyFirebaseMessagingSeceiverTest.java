/*
 * Calls MyFirebaseMessagingSeceiver directly with built RemoteMessages and checks the results.
 * These are the notification posted under id 0, the intent behind its tap, and the JavaScript that
 * an open WebIoTActivity receives. Each test starts from TestProcess.fresh(), so preferences and
 * static lists left by an earlier test do not leak in.
 */
package com.drarelix.aipm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.view.activity.WebIoTActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FCM hands a message to the service; the user gets a notification, the open page the alarm. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingSeceiverTest {

    private Application app;

    @Before
    public void setUp() {
        TestProcess.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    private static RemoteMessage.Builder message() {
        return new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
    }

    /**
     * Creates the service through Robolectric and calls onMessageReceived on the test thread, so
     * the notification can be read as soon as this returns.
     */
    private void deliver(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingSeceiver.class).create().get().onMessageReceived(message);
    }

    /**
     * Every delivery is read back under id 0. The second message in the first test replaces the
     * first notification under that id.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static WebView webView(WebIoTActivity activity) {
        return activity.findViewById(R.id.full_webview);
    }

    @Test
    public void notificationsCarryTitleBodyAndLink() {
        // The gcm.n.* keys give the message a notification payload instead of plain data. Its
        // title and body must still reach the posted notification, on channel AIPM_CH01.
        deliver(message().addData("gcm.n.e", "1").addData("gcm.n.title", "알림").addData("gcm.n.body", "전원이 꺼졌습니다").build());
        Notification shown = posted();
        assertEquals("AIPM_CH01", shown.getChannelId());
        assertEquals("알림", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("전원이 꺼졌습니다", shown.extras.getString(Notification.EXTRA_TEXT));

        // A data-only message, where title, body and link come as plain data keys.
        deliver(message().addData("title", "예약").addData("body", "예약이 끝났습니다")
                .addData("link", "https://shop.example/event").build());
        shown = posted();
        assertEquals("예약", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("예약이 끝났습니다", shown.extras.getString(Notification.EXTRA_TEXT));
        // The PendingIntent's saved intent shows what a tap would start: ACTION_VIEW on the link,
        // because the link's host is outside the app.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://shop.example/event"), tap.getData());
        // an implicit intent that nobody may fill in
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }

    @Test
    public void endAlarmReachesTheOpenPage() {
        WebIoTActivity web = Robolectric.buildActivity(WebIoTActivity.class).setup().get();
        // Makes WebIoTActivity the top activity of the only running task, so the service finds the
        // web screen in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, WebIoTActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // Example: device_id=dev01 and end_alarm=30 in the link become the two arguments of
        // alarm_info_get_share.
        deliver(message().addData("title", "타이머").addData("body", "타이머 종료")
                .addData("link", "https://api.iot-prod.example:18443/iot2/alarm.opi?device_id=dev01&end_alarm=30").build());
        // The page call is posted to the main looper, and idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:alarm_info_get_share('dev01', '30');", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void dwapiLinkOpensInTheWebScreen() {
        // A link on the dwapi host, which opens in the app's web screen instead of a browser.
        String link = "https://dwapi.iot-prod.example/iot2/product/productDetail.opi?device_id=dev01";
        deliver(message().addData("title", "기기").addData("body", "상태 변경").addData("link", link).build());
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(WebIoTActivity.class.getName(), tap.getComponent().getClassName());

        // The web screen is started from the tap intent itself, as a tap on the phone would start
        // it.
        WebIoTActivity web = Robolectric.buildActivity(WebIoTActivity.class, tap).setup().get();
        // After a page reports that it has finished, the last URL loaded must be the link, and
        // FCM_LINK_URL must be gone from the preferences.
        shadowOf(webView(web)).getWebViewClient().onPageFinished(webView(web),
                "https://api.iot-prod.example:18443/iot2/product/productList.opi");

        assertEquals(link, shadowOf(webView(web)).getLastLoadedUrl());
        assertNull(PreferencesManager.getInstance().getString("FCM_LINK_URL", null));
    }
}
