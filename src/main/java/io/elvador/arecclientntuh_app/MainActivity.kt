/*
 * Hosts the Flutter UI and bridges call state to Dart. A MethodChannel answers Dart requests, and
 * an EventChannel pushes short string signals ("fcmToken", "receivePayload", or the authorization
 * result) that tell Dart to pull the real value through the method channel. Launch and later
 * intents that carry the "CallAnswer" action are turned into a JSON payload, and onResume reads
 * the CallPreferences new-call flag to decide whether to show over the lock screen.
 */
package io.elvador.arecclientntuh_app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.annotation.NonNull
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterMain
import org.json.JSONObject

class MainActivity : FlutterActivity(), EventChannel.StreamHandler {

    private val methodChannelName = "io.elvador.arecclientntuh/callMethod"
    private val eventChannelName = "io.elvador.arecclientntuh/callEvent"

    /**
     * Stays "" until the token task succeeds, so an early getFcmToken returns an empty string.
     */
    private var fcmToken = ""
    /**
     * Holds the last answered call as JSON, kept until the next answer; serviceId "7" and docName
     * "room1" give {"serviceId":"7","docName":"room1"}.
     */
    private var payload = ""

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel; every send uses ?. so signals sent while Dart
     * is not listening are dropped, and Dart must then pull with getFcmToken or getPayload.
     */
    private var eventSink: EventChannel.EventSink? = null


    /**
     * The action comes from the "New_Call_Answer" extra that NewCallActivity's answer button sets.
     * Only the signal "receivePayload" is sent, and Dart then fetches the JSON with getPayload.
     */
    private fun handleCallAnswer(bundle: Bundle?, action: String?) {
        if (action == "CallAnswer" && bundle != null) {
            CallPreferences.instance.setNewCall(true)
            val serviceId = bundle.getString("serviceId")!!
            val docName = bundle.getString("docName")!!
            val map = mapOf("serviceId" to serviceId, "docName" to docName)
            payload = JSONObject(map).toString()
            eventSink?.success("receivePayload")
        } else if (action == "Spark_Cancel_Action") {
            CallPreferences.instance.setNewCall(false)
        }
    }

    private fun setShowOnLockScreen(show: Boolean) {
        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions use the equivalent
        // window flags, which are added or cleared as one set.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
            if (show) {
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                keyguardManager.requestDismissKeyguard(this, null)
            }
        } else {
            if (show) {
                val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                window.addFlags(flags)
            } else {
                val flagsExcluded =  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                window.clearFlags(flagsExcluded)
            }
        }
    }

    private fun goToNotificationSettings() {
        // Replaces the activity's own intent before launching the settings screen
        intent = Intent()
        // Targets this app's own notification settings page, identified by packageName.
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
        methodChannel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            // Unknown method names fall through to the empty else branch.
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                when (call.method) {
                    "getFcmToken" -> {
                        result.success(fcmToken)
                    }
                    "getPayload" -> {
                        result.success(payload)
                    }
                    "setCallTitle" -> {
                        val title = call.argument<String>("CallTitleKey")
                        title?.apply {
                            CallPreferences.instance.setCallTitle(title)
                        }
                        result.success(null)
                    }
                    "setTimeOut" -> {
                        // Dart sends the number as a double and it is stored as a float.
                        val timeOut = call.argument<Double>("TimeOutValue")
                        timeOut?.apply {
                            CallPreferences.instance.setTimeOut(timeOut.toFloat())
                        }
                        result.success(null)
                    }
                    "checkAuthorization" -> {
                        // The answer goes out through the event channel as "authorized" or
                        // "authDenied", so Dart receives it only while it is listening.
                        val authorization = if (NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()) "authorized" else "authDenied"
                        eventSink?.success(authorization)
                    }
                    "goToSetting" -> {
                        goToNotificationSettings()
                    }
                    "hangsUp" -> {
                        finish()
                    }
                    else -> {

                    }
                }
            }
        })

        eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
        // This activity is its own stream handler, so onListen and onCancel control eventSink.
        eventChannel.setStreamHandler(this)

        super.configureFlutterEngine(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FlutterMain.startInitialization(this)
        super.onCreate(savedInstanceState)
        CallPreferences.instance.init(this)
        // Ends the incoming-call service once the activity comes up; onNewIntent does the same
        // when the activity already exists.
        stopService(Intent(this, HandsUpNotificationService::class.java))
        // Handles the intent that created the activity; later intents arrive through onNewIntent.
        handleCallAnswer(intent.getBundleExtra("Spark_FCM_Data"), intent.getStringExtra("New_Call_Answer"))

        // The token arrives asynchronously; on success it is stored and Dart is told to fetch it.
        FirebaseMessaging.getInstance().token.addOnSuccessListener(object : OnSuccessListener<Any?> {
            override fun onSuccess(token: Any?) {
                fcmToken = token.toString()
                eventSink?.apply { success("fcmToken") }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCallAnswer(intent.getBundleExtra("Spark_FCM_Data"),intent.getStringExtra("New_Call_Answer"))
        stopService(Intent(this, HandsUpNotificationService::class.java))
    }

    /**
     * Lock-screen display is reset to off on every resume and turned back on only when
     * consumeIsNewCall returns true; a null result counts as false.
     */
    override fun onResume() {
        super.onResume()
        CallPreferences.instance.init(this)
        val isNewCall = CallPreferences.instance.consumeIsNewCall()
        setShowOnLockScreen(false)
        // NewCallActivity reads this flag to decide whether finishAffinity is also called.
        CallPreferences.instance.setForeground(true)
        if (isNewCall == true) {
            setShowOnLockScreen(true)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            // UI_HIDDEN is delivered when all of the app's UI goes out of view, so it marks the
            // app as no longer in the foreground; other levels are ignored.
            TRIM_MEMORY_UI_HIDDEN -> {
                CallPreferences.instance.setForeground(false)
            }
            else -> {
            }
        }
    }
}
