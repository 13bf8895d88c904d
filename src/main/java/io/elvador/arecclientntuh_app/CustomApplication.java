/*
 * Application subclass for the Flutter app; onCreate adds nothing beyond FlutterApplication's own
 * startup.
 */
package io.elvador.arecclientntuh_app;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;

public final class CustomApplication extends FlutterApplication implements PluginRegistry.PluginRegistrantCallback {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
