// Stand-in for Flutter's engine, which is not served: an Activity that makes an engine on create and
// lets the app configure it; it draws no Flutter screen.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made on create; the Dart side reaches the app's channels through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Registers no plugins, unlike Flutter's.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
