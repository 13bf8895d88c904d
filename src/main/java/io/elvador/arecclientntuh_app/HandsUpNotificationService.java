/*
 * Runs as a started foreground service that turns a push payload into an incoming-call
 * notification with a ringtone, a full-screen launch, and decline and answer buttons.
 * onStartCommand reads the payload, builds the PendingIntents, makes sure the channel exists,
 * loads the title and timeout from CallPreferences, starts the timer and promotes itself to the
 * foreground. Decline goes through HandsUpNotificationActionReceiver, which stops this service,
 * while answer and taps open activities directly. When the timer ends it broadcasts callTimeOut
 * and stops itself, and onDestroy cancels any timer still running.
 */
package io.elvador.arecclientntuh_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import io.elvador.arecclientntuh.R;

import java.util.Objects;

public final class HandsUpNotificationService extends Service {

    private final String channelId = "Spark_VoipChannel";
    private final String channelName = "Acme Voip Channel";
    /**
     * Fixed id, so each new call's startForeground replaces the same notification instead of
     * adding another.
     */
    private final int notificationId = 120;

    private final String notificationIdKey = "NOTIFICATION_ID";
    /**
     * Holds the only running timeout; it is replaced on each start command and cancelled in
     * onDestroy.
     */
    private CountDownTimer timeOutTimer;
    private PendingIntent fullScreenPendingIntent;
    private PendingIntent cancelCallPendingIntent;
    private PendingIntent receiveCallPendingIntent;
    private PendingIntent contentPendingIntent;

    /**
     * Each request code falls in 1000 to 1998 and is drawn per service instance, so codes can
     * collide with each other; PendingIntents with equal code and matching intent are shared, and
     * FLAG_UPDATE_CURRENT gives the shared one the latest call's extras.
     */
    private final int mainRequestCode = (int) (Math.random() * 999 + 1000);
    private final int cancelRequestCode = (int) (Math.random() * 999 + 1000);
    private final int contentRequestCode = (int) (Math.random() * 999 + 1000);
    private final int fullScreenRequestCode = (int) (Math.random() * 999 + 1000);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }

    /**
     * Order matters here: the PendingIntents are built before the builder reads them, and init
     * loads the preferences handle that getCallTitle and getTimeOut need. A sticky restart
     * delivers a null intent; with no payload nothing is shown, and START_NOT_STICKY asks the
     * system not to recreate the service once it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 從 Intent 獲取推播資料
        Bundle data = (intent != null && intent.getExtras() != null) ? intent.getBundleExtra("Spark_FCM_Data") : null;
        // 生成推播的參數
        if (data != null) {
            // Pending intent
            createPendingIntents(data);
            // 創建推播鈴聲通道(較新版 Android 適用)
            createNotificationChannel();
            // 初始化 SharedPreferences
            CallPreferences.instance.init(this);
            // 預設標題文字
            try {
                // 從SharedPreferences獲取原生呼叫時的標題
                String callTitle = CallPreferences.instance.getCallTitle();
                // 設置標題文字
                String titleTextString = callTitle == null ? "示範醫院視訊門診來電" : callTitle;
                // 設置來電內容
                String contentTextString = data.getString("docName");
                // A missing docName gives null content text. On Android O and later the channel's
                // sound and importance govern, so setSound and setPriority here apply to older
                // versions.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, this.channelId)
                                .setContentTitle(titleTextString)
                                .setContentText(contentTextString)
                                .setSmallIcon(R.drawable.ic_call)
                                .setFullScreenIntent(fullScreenPendingIntent, true) // 另一種跳轉手法
                                .setContentIntent(contentPendingIntent)
                                .addAction(R.drawable.unanswer_btn, "拒絕", cancelCallPendingIntent)
                                .addAction(R.drawable.answer_btn, "接聽", receiveCallPendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory("call")
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setSound(Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.spark_tone));

                Notification notification = builder.build();
                // startForeground（後台持續播放鈴聲&Handsup）
                // 開始計時
                this.startTimeOutTimer();
                // Each start command restarts the countdown, cancelling the one left by an earlier
                // call.
                startForeground(this.notificationId, notification);
                return START_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while building is only printed; no foreground notification is posted,
                // yet START_STICKY is still returned.
                return START_STICKY;
            }
        } else {
            return START_NOT_STICKY;
        }
    }

    private final void createNotificationChannel() {
        // Channels exist only from Android O; on older versions the builder's own sound and
        // priority are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Call Notifications");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Tags the channel tone as voice-call sonification mapped to the legacy ring stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build();
            // 設置鈴聲檔案
            channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.spark_tone), audioAttributes);
            // Throws NullPointerException if the system returns no NotificationManager.
            NotificationManager manager =
                    Objects.requireNonNull(getSystemService(NotificationManager.class));
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only as a started service.
        return null;
    }

    /**
     * Builds four PendingIntents that all carry the same push Bundle. Full-screen and tap open
     * NewCallActivity, answer opens MainActivity with the answer marker the receiver also uses,
     * and decline broadcasts to HandsUpNotificationActionReceiver. FLAG_IMMUTABLE is required for
     * PendingIntents on Android 12 and later, and FLAG_UPDATE_CURRENT refreshes extras when a
     * matching one already exists.
     */
    private void createPendingIntents(Bundle data) {
        // 推播觸發 Full Screen
        Intent fullScreenIntent = new Intent(this, NewCallActivity.class);
        fullScreenIntent.putExtra("Spark_FCM_Data", data);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                this.fullScreenRequestCode /* Request code */,
                fullScreenIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        this.fullScreenPendingIntent = fullScreenPendingIntent;
        // 推播點擊 Intent 跳轉視訊房間
        Intent contentIntent = new Intent(this, NewCallActivity.class);
        contentIntent.putExtra("Spark_FCM_Data", data);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                this.contentRequestCode /* Request code */,
                contentIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        this.contentPendingIntent = contentPendingIntent;
        // 推播接聽 Intent 跳轉短視訊 activity
        Intent receiveCallIntent = new Intent(this, MainActivity.class);
        receiveCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        receiveCallIntent.putExtra(this.notificationIdKey, this.notificationId);
        receiveCallIntent.putExtra("Spark_FCM_Data", data);
        receiveCallIntent.putExtra("New_Call_Answer", "CallAnswer");
        receiveCallIntent.setAction("RECEIVE_CALL");
        // 推播拒聽 & 後台推播跳轉 Intent
        Intent cancelCallIntent = new Intent(this, HandsUpNotificationActionReceiver.class);
        // The receiver reads this key; Spark_Cancel_Action makes it clear the new-call flag before
        // stopping this service.
        cancelCallIntent.putExtra("Spark_Response_Action", "Spark_Cancel_Action");
        cancelCallIntent.putExtra(this.notificationIdKey, this.notificationId);
        cancelCallIntent.putExtra("Spark_FCM_Data", data);
        cancelCallIntent.setAction("CANCEL_CALL");

        PendingIntent receiveCallPendingIntent =
                PendingIntent.getActivity(this, mainRequestCode, receiveCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        this.receiveCallPendingIntent = receiveCallPendingIntent;

        PendingIntent cancelCallPendingIntent = PendingIntent.getBroadcast(
                this,
                this.cancelRequestCode /* Request code */,
                cancelCallIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        this.cancelCallPendingIntent = cancelCallPendingIntent;
    }

    /**
     * The timeout comes from the stored seconds: 45.5 gives 45500 ms, while an unset, zero or
     * missing value leaves the 30000 ms default.
     */
    private final void startTimeOutTimer() {
        Float timeOutFloat = CallPreferences.instance.getTimeOut();
        long timeOut = 30000;
        if (timeOutFloat != null && !timeOutFloat.equals(0f)) {
            timeOut = (long) (timeOutFloat * 1000);
        }
        // A newer call restarts the count, so the earlier call's timer must not stop the service.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
        // Ticks every second but onTick does nothing; only onFinish matters.
        timeOutTimer = new CountDownTimer(timeOut, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Broadcasts callTimeOut for listeners of that action, then stopSelf ends the
                // service, which runs onDestroy.
                Intent callIntent = new Intent();
                callIntent.setAction("callTimeOut");
                sendBroadcast(callIntent);
                stopSelf();
            }
        };
        timeOutTimer.start();
    }
}
