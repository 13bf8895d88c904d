package io.elvador.arecclientntuh_app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (`mvn -q test -Dtest=Launcher`): Robolectric plays Android, creating
 * CustomApplication and MainActivity from the manifest; this plays the Dart side, which on the
 * "fcmToken" event asks for the push token and prints it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger
        messenger.listen("io.elvador.arecclientntuh/callEvent") { event ->
            if (event == "fcmToken") {
                println("push token: " + messenger.invokeMethod("io.elvador.arecclientntuh/callMethod", "getFcmToken"))
            }
        }
        // Runs the token's one-second delayed task. The listener is set first, or the "fcmToken"
        // event would pass unheard and nothing would print.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }
}
