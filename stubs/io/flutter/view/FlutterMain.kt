// Stand-in for Flutter's engine, which is not served: the engine has no native library here to load.
package io.flutter.view

import android.content.Context

object FlutterMain {
    fun startInitialization(context: Context) {}
}
