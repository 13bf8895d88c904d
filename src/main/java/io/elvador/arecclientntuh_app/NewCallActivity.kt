/*
 * Full-screen incoming-call screen. onCreate shows it over the lock screen, displays docName from
 * the "Spark_FCM_Data" bundle and registers for the "callTimeOut" broadcast. Answering sets the
 * new-call flag, stops HandsUpNotificationService and starts MainActivity with "CallAnswer" and
 * the same bundle. Cancelling, or the timeout broadcast, closes this task, and also finishes the
 * affinity when the app is not in the foreground.
 */
package io.elvador.arecclientntuh_app

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import io.elvador.arecclientntuh.R

class NewCallActivity: Activity(), View.OnClickListener {

    lateinit var nameTxtView: TextView
    lateinit var answerBtn: ImageButton
    lateinit var cancelBtn: ImageButton
    /**
     * Assigned only when the launching intent carries the bundle, then forwarded unchanged to
     * MainActivity on answer.
     */
    lateinit var fcmData: Bundle

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for as long as the
     * activity exists.
     */
    private val timeOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "callTimeOut") {
                finishAndRemoveTask()
                // When the app is not in the foreground, finishAffinity also finishes the
                // activities below this one in its task that share its affinity.
                if (!CallPreferences.instance.isForeground()) finishAffinity()
            }
        }
    }

    /**
     * Always shows over the lock screen, using the same API 27 split as
     * MainActivity.setShowOnLockScreen.
     */
    private fun configureLockScreen() {
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            window.addFlags(flags)
        }
    }

    private fun bindCallData(intent: Intent?) {
        val bundle = intent?.getBundleExtra("Spark_FCM_Data")
        if (bundle != null) {
            fcmData = bundle
            val docName = bundle.getString("docName")
            docName?.apply {
                nameTxtView.text = docName
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before findViewById can find the views below.
        setContentView(R.layout.activity_new_call)
        CallPreferences.instance.init(this)

        configureLockScreen()

        val avatarImageView = findViewById<ImageView>(R.id.avatarImageView)
        nameTxtView = findViewById<TextView>(R.id.nameTextView)
        answerBtn = findViewById<ImageButton>(R.id.answerButton)
        cancelBtn = findViewById<ImageButton>(R.id.cancelButton)

        answerBtn.setOnClickListener(this)
        cancelBtn.setOnClickListener(this)

        // Must run after nameTxtView is assigned, because it writes the caller name into it.
        bindCallData(intent)

        registerReceiver(timeOutReceiver, IntentFilter("callTimeOut"))

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(timeOutReceiver)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.answerButton -> {
                // MainActivity.onResume reads this flag through consumeIsNewCall to bring itself
                // over the lock screen.
                CallPreferences.instance.setNewCall(true)
                stopService(Intent(this, HandsUpNotificationService::class.java))
                val intent = Intent()
                intent.setClass(this, MainActivity::class.java)
                // NEW_TASK is required because the start goes through applicationContext, which is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("New_Call_Answer", "CallAnswer")
                intent.putExtra("Spark_FCM_Data", fcmData)

                applicationContext.startActivity(intent)
                finish()
            }
            R.id.cancelButton -> {
                // Clearing the flag keeps the next MainActivity resume from showing over the lock
                // screen.
                CallPreferences.instance.setNewCall(false)
                stopService(Intent(this, HandsUpNotificationService::class.java))
                finishAndRemoveTask()
                if (!CallPreferences.instance.isForeground()) finishAffinity()
            }
        }
    }
}
