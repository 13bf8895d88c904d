/*
 * Robolectric tests that follow a call from the push into FirebaseService, through the ringing in
 * HandsUpNotificationService, to the notification's actions, HandsUpNotificationActionReceiver and
 * NewCallActivity. Each test drives a component directly and then checks what reached the shadow
 * application's queues of started and stopped services and activities, the posted notifications,
 * or the CallPreferences singleton. Reading those queues takes one entry per call, so a test
 * checks them in the order the code under test produced them. The companion's helpers are shared
 * with FlutterSideTest.
 */
package io.elvador.arecclientntuh_app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import io.elvador.arecclientntuh.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 5 to 10: the push, the ringing, its timeout, the notification's actions and the call screen. */
@RunWith(RobolectricTestRunner::class)
class CallRingingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so only tests that receive a push build the service; it is created but never started.
     * JUnit makes a new test instance per test, so each test gets its own.
     */
    private val firebase by lazy { Robolectric.buildService(FirebaseService::class.java).create().get() }

    /** Calls ring on a locked phone; Robolectric's keyguard refuses a dismiss request when unlocked. */
    @Before
    fun lockThePhone() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    /**
     * The broadcast is only queued; idling the main looper runs the receiver before the caller
     * asserts.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only for explicit intents: an intent with no component throws here.
     */
    private fun Intent.target() = component!!.className

    /**
     * A missing extra becomes the text "null" instead of throwing, so the assertion fails with a
     * readable value.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /**
     * Copies callData into a new Bundle before changing docName, so serviceId "s1" and avatar
     * "a.png" stay the same and only the doctor differs.
     */
    private fun secondRing() = ringIntent().putExtra("Spark_FCM_Data", Bundle(callData()).apply { putString("docName", "Dr. Wu") })

    /**
     * setup() takes the activity through create, start and resume, so its views are filled in
     * before the test clicks them.
     */
    private fun callScreen() = Robolectric.buildActivity(NewCallActivity::class.java,
        Intent(app, NewCallActivity::class.java).putExtra("Spark_FCM_Data", callData())).setup().get()

    @Test
    fun voipDataMessageStartsTheRingingInTheForeground() {
        // A data message of any other type must not start the ringing service.
        firebase.onMessageReceived(RemoteMessage(mapOf("type" to "chat", "docName" to "Dr. Lin")))
        assertNull(shadowOf(app).nextStartedService)

        firebase.onMessageReceived(RemoteMessage(mapOf("type" to "voip", "serviceId" to "s1", "docName" to "Dr. Lin", "avatar" to "a.png")))
        val started = shadowOf(app).nextStartedService
        val data = started.getBundleExtra("Spark_FCM_Data")!!
        assertEquals(listOf("s1", "Dr. Lin", "a.png"), listOf("serviceId", "docName", "avatar").map { data.getString(it) })
        // 120 is the id the ringing service passes to startForeground.
        assertEquals(120, shadowOf(ring(started)).lastForegroundNotificationId)
    }

    @Test
    fun plainPushIsShownAndReplacesTheLastOne() {
        firebase.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("First", "one")))
        firebase.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Second", "two")))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = manager.allNotifications.single()
        assertEquals("callkitqingtest", shown.channelId)
        assertEquals("Second", shown.text(Notification.EXTRA_TITLE))
        assertEquals("two", shown.text(Notification.EXTRA_TEXT))
        // Both pushes post under id 1, which is why only the second one is left.
        assertEquals(shown, manager.getNotification(1))

        // A push with a null body still replaces the notification.
        firebase.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Third", null)))
        assertEquals("Third", manager.getNotification(1).text(Notification.EXTRA_TITLE))
    }

    @Test
    fun ringingPostsTheCallNotification() {
        val service = ring(ringIntent())
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Spark_VoipChannel", n.channelId)
        assertEquals("示範醫院視訊門診來電", n.text(Notification.EXTRA_TITLE))
        assertEquals("Dr. Lin", n.text(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals(Notification.PRIORITY_MAX, n.priority)
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility)
        val tone = "android.resource://${app.packageName}/${R.raw.spark_tone}"
        assertEquals(tone, app.getSystemService(NotificationManager::class.java).getNotificationChannel("Spark_VoipChannel").sound.toString())
        for (screen in listOf(n.fullScreenIntent, n.contentIntent)) {
            val opened = shadowOf(screen).savedIntent
            assertEquals(NewCallActivity::class.java.name, opened.target())
            assertEquals("Dr. Lin", opened.getBundleExtra("Spark_FCM_Data")!!.getString("docName"))
        }
        // Destructuring takes the first two actions, so the order matters: reject first, answer
        // second.
        val (reject, answer) = n.actions.toList()
        assertEquals(listOf("拒絕", "接聽"), listOf(reject.title, answer.title))
        val rejected = shadowOf(reject.actionIntent).savedIntent
        // Reject goes to a broadcast receiver, while answer opens MainActivity directly.
        assertTrue(shadowOf(reject.actionIntent).isBroadcast)
        assertEquals(HandsUpNotificationActionReceiver::class.java.name, rejected.target())
        assertEquals("Spark_Cancel_Action", rejected.getStringExtra("Spark_Response_Action"))
        val answered = shadowOf(answer.actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, answered.target())
        assertEquals("CallAnswer", answered.getStringExtra("New_Call_Answer"))

        // A second start on the same service, with startId 2, must rebuild all four pending
        // intents with the new call's data. Without that, tapping the notification would open the
        // earlier caller.
        service.onStartCommand(secondRing(), 0, 2)
        val next = shadowOf(service).lastForegroundNotification
        val opened = listOf(next.fullScreenIntent, next.contentIntent, next.actions[0].actionIntent, next.actions[1].actionIntent)
        assertEquals(List(4) { "Dr. Wu" }, opened.map { shadowOf(it).savedIntent.getBundleExtra("Spark_FCM_Data")!!.getString("docName") })
    }

    @Test
    fun ringingWithoutTheCallPostsNothing() {
        val service = Robolectric.buildService(HandsUpNotificationService::class.java).create().get()
        // Without Spark_FCM_Data the service returns START_NOT_STICKY and never goes to the
        // foreground.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(app, HandsUpNotificationService::class.java), 0, 1))
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun ringingTimesOutThirtySecondsAfterTheLastCallByDefaultAndClosesTheCallScreen() {
        val service = ring(ringIntent())
        val screen = callScreen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        service.onStartCommand(secondRing(), 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(shadowOf(service).isStoppedBySelf || screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "callTimeOut" })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun notificationActionsReachTheReceiver() {
        val n = shadowOf(ring(ringIntent())).lastForegroundNotification
        // The flag is set to true first, so reading false afterwards shows that the reject action
        // wrote it.
        CallPreferences.instance.setNewCall(true)
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, CallPreferences.instance.consumeIsNewCall())
        assertRingingStopped()

        // Built by hand rather than taken from the answer action, because that action opens
        // MainActivity and never reaches this receiver.
        broadcast(Intent(app, HandsUpNotificationActionReceiver::class.java)
            .putExtra("Spark_Response_Action", "Spark_Receive_Action").putExtra("Spark_FCM_Data", callData()))
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.target())
        assertEquals("CallAnswer", main.getStringExtra("New_Call_Answer"))
        assertEquals("Dr. Lin", main.getBundleExtra("Spark_FCM_Data")!!.getString("docName"))
        assertRingingStopped()
    }

    @Test
    fun receiverWithoutActionOrCallOnlyStopsTheRinging() {
        // With no action, or with the receive action but no call data, the receiver still stops
        // the ringing but opens nothing.
        broadcast(Intent(app, HandsUpNotificationActionReceiver::class.java))
        assertRingingStopped()
        broadcast(Intent(app, HandsUpNotificationActionReceiver::class.java).putExtra("Spark_Response_Action", "Spark_Receive_Action"))
        assertRingingStopped()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun callScreenAnswersOrDeclines() {
        val answering = callScreen()
        assertEquals("Dr. Lin", answering.findViewById<TextView>(R.id.nameTextView).text.toString())
        answering.findViewById<View>(R.id.answerButton).performClick()
        // Answering leaves the new-call flag true; declining, below, leaves it false.
        assertEquals(true, CallPreferences.instance.consumeIsNewCall())
        assertRingingStopped()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.target())
        assertEquals("CallAnswer", main.getStringExtra("New_Call_Answer"))
        assertEquals("s1", main.getBundleExtra("Spark_FCM_Data")!!.getString("serviceId"))
        assertTrue(answering.isFinishing)

        val declining = callScreen()
        declining.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(false, CallPreferences.instance.consumeIsNewCall())
        assertRingingStopped()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(declining.isFinishing)
    }

    companion object {
        /**
         * Each call builds a new Bundle, so callers may change it without touching other tests'
         * data.
         */
        fun callData() = Bundle().apply {
            putString("serviceId", "s1")
            putString("docName", "Dr. Lin")
            putString("avatar", "a.png")
        }

        fun ringIntent() = Intent(RuntimeEnvironment.getApplication(), HandsUpNotificationService::class.java)
            .putExtra("Spark_FCM_Data", callData())

        /**
         * Takes the next stopped service off the queue, so each call needs one more stop of the
         * ringing service.
         */
        fun assertRingingStopped() = assertEquals(HandsUpNotificationService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)

        /** Creates the ringing service from the intent that started it, as Android would. */
        fun ring(intent: Intent): HandsUpNotificationService =
            Robolectric.buildService(HandsUpNotificationService::class.java, intent).create().startCommand(0, 1).get()
    }
}
