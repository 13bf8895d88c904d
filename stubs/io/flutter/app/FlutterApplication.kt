// Stand-in for Flutter's engine, which is not served: the application class Flutter apps extend.
package io.flutter.app

import android.app.Application

/**
 * Starts no Flutter initialization, unlike Flutter's.
 */
open class FlutterApplication : Application()
