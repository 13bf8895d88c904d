/*
 * Keeps call state in a private preferences file named NewCall through one shared instance whose
 * static handle is filled by init, so init must run before any other method. The title and timeout
 * accessors tolerate a missing handle by doing nothing or returning null. The new-call and
 * foreground methods dereference the handle directly and throw NullPointerException before init.
 */
package io.elvador.arecclientntuh_app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences
 */
public final class CallPreferences {

  private static SharedPreferences preferences; // 本地持久化記錄物件
  private static Context appContext; // 用來取得 local preferences 的 context

  public static final CallPreferences instance = new CallPreferences();

  private CallPreferences() {
  }

  // 初始化 sharedPreferences
  public final void init(Context context) {
    CallPreferences.appContext = context;
    CallPreferences.preferences = CallPreferences.appContext.getSharedPreferences("NewCall", Context.MODE_PRIVATE);
  }

  // 關閉程序後撈出是否有新電話通知
  public final Boolean consumeIsNewCall() {
    // Reads the flag once and deletes it, so a second call returns null. Null means no flag was
    // stored, which is distinct from a stored false.
    if (CallPreferences.preferences.contains("isNewCall")) {
      boolean isNewCall = CallPreferences.preferences.getBoolean("isNewCall", false);
      CallPreferences.preferences.edit().remove("isNewCall").apply();
      return isNewCall;
    }
    return null;
  }

  public final void setTimeOut(float time) {
    if (preferences != null) {
      preferences.edit().putFloat("timeOutKey", time).apply();
    }

  }

  // 設置是否有新電話通知
  public final void setNewCall(boolean newCall) {
    preferences.edit().putBoolean("isNewCall", newCall).apply();
  }

  public final Float getTimeOut() {
    // Returns 0.0 when no timeout was saved and null before init; the service treats both as its
    // 30-second default.
    return preferences != null ? preferences.getFloat("timeOutKey", 0.0F) : null;
  }

  public final void setCallTitle(String title) {
    if (preferences != null) {
      preferences.edit().putString("callTitleKey", title).apply();
    }

  }

  public final String getCallTitle() {
    return preferences != null ? preferences.getString("callTitleKey", null) : null;
  }

  public final void setForeground(boolean isForeground) {
    preferences.edit().putBoolean("isForeground", isForeground).apply();
  }

  // 後台狀態偵測
  public final boolean isForeground() {
    return CallPreferences.preferences.getBoolean("isForeground", false);
  }
}
