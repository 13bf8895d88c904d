/*
 * Receives Firebase Cloud Messaging pushes and turns them into call alerts or plain notifications.
 * A data message whose "type" is "voip" has its avatar, serviceId and docName values copied into
 * fields, packed into a Bundle and passed to HandsUpNotificationService as a foreground service
 * under the "Spark_FCM_Data" extra. Any notification part of a message, voip or not, is posted as
 * a local notification on a high-importance channel.
 */
package io.elvador.arecclientntuh_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.elvador.arecclientntuh.R

class FirebaseService: FirebaseMessagingService() {
    /**
     * Each voip message overwrites all three fields, so a key missing from a later message sets
     * its field to null instead of keeping the earlier value.
     */
    private var serviceId: String? = null
    private var docName: String? = null
    private var avatarUrl: String? = null
    /**
     * The same key strings are used to read the FCM data and to write the Bundle, so the
     * activities read "serviceId" and "docName" under the names the push used.
     */
    private val typeKey = "type"
    private val avatarKey = "avatar"
    private val serviceIdKey = "serviceId"
    private val docNameKey = "docName"

    /**
     * The "Spark_FCM_Data" extra name must match what MainActivity and NewCallActivity read with
     * getBundleExtra.
     */
    private fun startHandsUpService(bundle: Bundle) {
        val i = Intent()
        i.setClass(applicationContext, HandsUpNotificationService::class.java)
        i.putExtra("Spark_FCM_Data", bundle)
        // startForegroundService exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(i)
        }
    }

    private fun showNotification(title: String?, text: String?, channelId: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; createNotificationChannel on an id that already exists
        // does not reset the importance it was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "my_channel"
            val description = "This is my channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.setDescription(description)
            mChannel.enableLights(true)
            mChannel.setLightColor(Color.RED)
            mChannel.enableVibration(true)
            mChannel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            mChannel.setShowBadge(false)
            nm.createNotificationChannel(mChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setSmallIcon(R.drawable.launch_background)
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.launch_background))
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        val notification = notificationBuilder.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notification)
    }

    private fun forwardVoipPayload() {
        val voipDataBundle = Bundle()
        // Null fields are left out, so readers get null from getString for those keys.
        avatarUrl?.apply {
            voipDataBundle.putString(avatarKey, this)
        }
        serviceId?.apply {
            voipDataBundle.putString(serviceIdKey, this)
        }
        docName?.apply {
            voipDataBundle.putString(docNameKey, this)
        }

        startHandsUpService(voipDataBundle)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The data check and the notification check are independent: a voip message that also has
        // a notification part both starts the service and posts a notification.
        if (remoteMessage.data.isNotEmpty()) {
            if (remoteMessage.data[typeKey] == "voip") {
                avatarUrl = remoteMessage.data[avatarKey]
                serviceId = remoteMessage.data[serviceIdKey]
                docName = remoteMessage.data[docNameKey]
                forwardVoipPayload()
            }
        }
        remoteMessage.notification?.apply {
            showNotification(title, body, "callkitqingtest")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
