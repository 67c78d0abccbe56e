/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived logs the payload and passes the whole message to sendPushNotification. That
 * method picks a title and body and checks which activity is at the top of the most recent task;
 * when that is WebIoTActivity, it also broadcasts the text inside the app. The link in the data
 * map decides whether a tap opens an ACTION_VIEW of the link or WebIoTActivity, and for
 * WebIoTActivity the link is saved to preferences. An optional image is downloaded on the calling
 * thread and shown in big-picture style.
 */
package com.drarelix.aipm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.view.activity.WebIoTActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingSeceiver extends FirebaseMessagingService {

    /**
     * Called for each message delivered to this service; both payload parts are only printed here,
     * and every delivered message, even one with neither part, goes on to sendPushNotification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //! 푸시 메세지 처리
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            System.out.println("received message getData : " + data.toString());
        }

        if(remoteMessage.getNotification() != null) {
            System.out.println("received message getNotification: " + remoteMessage.getNotification().getBody());
        }

        sendPushNotification(remoteMessage);

    }

    /**
     * 푸시 메세지 알림
     * @param message
     */
    private void sendPushNotification(RemoteMessage message) {
        //! notification message 수신시
        String title;
        String body;
        NotificationCompat.Builder builder;


        // The notification payload is used only when its title is non-null and non-empty;
        // otherwise both title and body come from the data map's "title" and "body" keys, so
        // either can be null when a key is absent.
        if (message.getNotification() != null && message.getNotification().getTitle() != null &&  !"".equals(message.getNotification().getTitle())) {
            //! 제목, 본문 값 추출
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();

        } else {
            //! 제목, 본문 값 추출
            title = message.getData().get("title");
            body = message.getData().get("body");
        }

        ActivityManager am             = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks lists the most recent task first, so index 0 is what both later
        // top-activity checks treat as the screen in front; the large limit asks for every task
        // the call will report.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(9999);

        for (int i=0; i< taskInfo.size(); i++){
            Logging.i("activity", "[" +i+ "] activity:" + taskInfo.get(i).topActivity.getPackageName() + " >> " +   taskInfo.get(i).topActivity.getClassName());
        }


        // Only while WebIoTActivity is in front is the push also sent as an in-app broadcast; the
        // system notification is still posted afterwards in this case too.
        if(!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getClassName().equals("com.drarelix.aipm.view.activity.WebIoTActivity") ){
                Logging.i("active NOW!!!!");
                Intent notificationIntent = new Intent("com.drarelix.aipm.SEND_BROADCAST");
                // Title, body and link travel as extras, which WebIoTActivity's receiver reads.
                notificationIntent.putExtra("TITLE", title);
                notificationIntent.putExtra("BODY", body);
                // The URL extra is added only for links containing "end_alarm"; other links are
                // not passed on with the broadcast.
                if(message.getData().get("link") != null){
                    if(message.getData().get("link").contains("end_alarm")) {
                        Logging.i("Check Link : " + message.getData().get("link"));
                        notificationIntent.putExtra("URL", message.getData().get("link"));
                    }
                }
                sendBroadcast(notificationIntent);
        }


        System.out.println("received message : " + body);

        Intent intent;
        // Chooses the tap target: a link without "dwapi" becomes an ACTION_VIEW of that URI, while
        // a "dwapi" link or no link at all opens WebIoTActivity. Example: a link containing
        // "dwapi" is stored under PERF_PREFIX_FCM_LINK_URL and the intent targets WebIoTActivity.
        if(message.getData().get("link") != null){
            if(!message.getData().get("link").contains("dwapi")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getData().get("link")));
            } else{
                intent = new Intent(this, WebIoTActivity.class);
                // WebIoTActivity loads the link once its product list has finished
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, message.getData().get("link"));
            }
        } else{
            intent = new Intent(this, WebIoTActivity.class);
        }

        // With SINGLE_TOP, an instance already at the top of the stack receives the intent instead
        // of a second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; every push uses the
        // same request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);



        //! Oreo 이상 노티 채널 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel mChannel = new NotificationChannel("AIPM_CH01", "AIPM_CH01", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),attributes);
            // The pattern reads as delay, on, off, on, off, on: no delay, then three 100 ms pulses
            // separated by 100 ms pauses.
            mChannel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
            mChannel.enableVibration(true);
            // Creating a channel whose ID already exists does not apply new sound, light or
            // vibration settings to it, so edits here reach only devices where the channel does
            // not exist yet.
            notificationManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(this, "AIPM_CH01");
        } else{
            builder = new NotificationCompat.Builder(this);
        }

        //! 이미지 다운로드
        Bitmap bitmap  = null;
        // Any failure in building the URI, connecting or reading is swallowed and leaves bitmap
        // null, and decodeStream also returns null for data it cannot decode.
        if ( message.getData().containsKey("img") ) {
            try (InputStream img = new URI(message.getData().get("img")).toURL().openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(img);
            } catch ( Exception e ) {
            }
        }

        // While RegisterThingActivity is in front, the notification gets no content intent, so
        // tapping it opens nothing, and no wake lock is taken.
        if(!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getClassName().equals("com.drarelix.aipm.view.activity.RegisterThingActivity") ){
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon02))
                        .setSmallIcon(R.drawable.icon02)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 100, 100, 100, 100, 100});


                // The style depends only on the "img" key being present, not on the download
                // having produced a bitmap.
                if ( message.getData().containsKey("img") ) {

                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(body));

                }
                // Every push uses ID 0, so each new notification replaces the one still showing.
                notificationManager.notify(0 /* ID of notification */, builder.build());
        } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon02))
                        .setSmallIcon(R.drawable.icon02)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVibrate(new long[]{0, 100, 100, 100, 100, 100});

                // Same style rule as in the branch above: only the "img" key is checked.
                if (message.getData().containsKey("img")) {

                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(body));

                }

                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the timed
                // acquire releases the lock by itself after 500 ms, so no release call follows.
                PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), getResources().getClass().getName());
                wakeLock.acquire(500);

                notificationManager.notify(0 /* ID of notification */, builder.build());
            }
        }

}
