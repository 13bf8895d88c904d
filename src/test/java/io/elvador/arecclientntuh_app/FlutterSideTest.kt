/*
 * Robolectric tests for MainActivity's two Flutter channels, driven through the in-process
 * BinaryMessenger: call() invokes methods on METHODS, and launch() attaches a listener on EVENTS
 * that records each event in order. The controller kept by launch() lets tests deliver new intents
 * and pause or resume the same activity. Stored settings and the foreground flag live in the
 * CallPreferences singleton, which the ringing service in CallRingingTest reads too.
 */
package io.elvador.arecclientntuh_app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Jobs 1 to 4, 11 and 12: what the Flutter side reaches over the app's two channels. */
@RunWith(RobolectricTestRunner::class)
class FlutterSideTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Events in the order they were sent; a new list for each test.
     */
    private val events = mutableListOf<Any?>()
    private lateinit var controller: ActivityController<MainActivity>

    /** Calls ring on a locked phone; Robolectric's keyguard refuses a dismiss request when unlocked. */
    @Before
    fun lockThePhone() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    /**
     * The listener is attached only after setup, so any event sent during create or resume is not
     * recorded.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.listen(EVENTS) { events.add(it) }
        return controller.get()
    }

    /**
     * Returns what the handler passed to success, or null if it never called success.
     */
    private fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null) =
        flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(METHODS, method, arguments)

    /**
     * The Bundle from callData is new on each call, so changing docName here affects only this
     * intent.
     */
    private fun answered(docName: String) = Intent(app, MainActivity::class.java)
        .putExtra("New_Call_Answer", "CallAnswer")
        .putExtra("Spark_FCM_Data", CallRingingTest.callData().apply { putString("docName", docName) })

    @Test
    fun launchHandsThePushTokenToFlutterOnceItArrives() {
        assertTrue(app is CustomApplication)
        val activity = launch()
        // Until the main looper runs, the token task has not finished, so the answer is empty.
        // FirebaseMessaging completes the token after a delay of 1000 ms.
        assertEquals("", activity.call("getFcmToken"))
        // Runs the delayed token result, which leads to the "fcmToken" event.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertEquals(listOf<Any?>("fcmToken"), events)
        assertNotEquals("", activity.call("getFcmToken"))
    }

    @Test
    fun callSettingsAreStoredAndUsedByTheRinging() {
        val activity = launch()
        activity.call("setCallTitle", mapOf("CallTitleKey" to "Clinic call"))
        // The timeout is sent as a Double, which is how a Dart number arrives over the channel.
        activity.call("setTimeOut", mapOf("TimeOutValue" to 45.0))
        // Calling setCallTitle with no arguments leaves the stored title as it was.
        activity.call("setCallTitle")
        assertEquals("Clinic call", CallPreferences.instance.callTitle)

        val service = CallRingingTest.ring(CallRingingTest.ringIntent())
        assertEquals("Clinic call", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // With a 45 s timeout, the service is still running at 44 s and stops by itself at 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertFalse(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationPermissionIsReportedAndItsSettingsOpen() {
        val activity = launch()
        activity.call("checkAuthorization")
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        activity.call("checkAuthorization")
        // One event for each check, in order: granted first, then denied after notifications were
        // turned off.
        assertEquals(listOf<Any?>("authorized", "authDenied"), events)

        activity.call("goToSetting")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun hangsUpClosesTheActivity() {
        val activity = launch()
        activity.call("hangsUp")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun answeredCallReachesFlutterOnCreateAndOnNewIntent() {
        val activity = launch(answered("Dr. Lin"))
        CallRingingTest.assertRingingStopped()
        assertEquals("Dr. Lin", JSONObject(activity.call("getPayload") as String).getString("docName"))

        // A new intent to the running activity must send "receivePayload" and replace the stored
        // payload, while keeping serviceId.
        controller.newIntent(answered("Dr. Wu"))
        assertEquals(listOf<Any?>("receivePayload"), events)
        CallRingingTest.assertRingingStopped()
        val payload = JSONObject(activity.call("getPayload") as String)
        assertEquals("s1", payload.getString("serviceId"))
        assertEquals("Dr. Wu", payload.getString("docName"))
    }

    @Test
    fun onlyTheFirstResumeAfterAnAnswerShowsOverTheLockScreen() {
        val activity = launch(answered("Dr. Lin"))
        // The first resume after an answer shows the activity over the lock screen and turns the
        // screen on.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertTrue(CallPreferences.instance.isForeground)

        // Pausing and resuming again clears both flags.
        controller.pause().resume()
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
        // TRIM_MEMORY_UI_HIDDEN is what clears the foreground flag here.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertFalse(CallPreferences.instance.isForeground)
    }

    companion object {
        /**
         * These names must match the ones MainActivity registers its handlers under;
         * BinaryMessenger looks handlers up by name.
         */
        const val METHODS = "io.elvador.arecclientntuh/callMethod"
        const val EVENTS = "io.elvador.arecclientntuh/callEvent"
    }
}
