// Stand-in for Firebase Messaging, which is not served: no push server is reached. Pushes are handed
// to the service as RemoteMessage values, and the token is one this stand-in issues.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push: its data map and, when it has one, its notification's title and body. */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

class FirebaseMessaging private constructor() {
    private val issued = UUID.randomUUID().toString()

    /** Completes on the main thread a second after it is asked for, as a registration round trip would. */
    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            // Never fails, unlike Firebase's: every read succeeds one second later with the same
            // token.
            Handler(Looper.getMainLooper()).postDelayed({ source.setResult(issued) }, 1000)
            return source.task
        }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
