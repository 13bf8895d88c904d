/*
 * Handles the broadcasts sent from the incoming-call notification buttons. onReceive checks that
 * the intent carries an action string and the push Bundle. handleAction then either opens
 * MainActivity marked as answered with that Bundle or clears the stored new-call flag, and
 * afterwards stops HandsUpNotificationService so the ringing notification ends.
 */
package io.elvador.arecclientntuh_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class HandsUpNotificationActionReceiver extends BroadcastReceiver {

  private final void stopNotificationService(Context context) {
    if (context != null) {
      Intent notificationServiceIntent = new Intent(context, HandsUpNotificationService.class);
      context.stopService(notificationServiceIntent);
    }
  }

  private final void handleAction(Context context, String action, Bundle bundle) {
    boolean answered = "Spark_Receive_Action".equals(action);
    // Any other action returns here without stopping the service, so it keeps ringing until its
    // own timeout.
    if (!answered && !"Spark_Cancel_Action".equals(action)) {
      return;
    }

    if (answered) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("New_Call_Answer", "CallAnswer");
      intent.putExtra("Spark_FCM_Data", bundle);
      context.startActivity(intent);
    } else {
      CallPreferences.instance.setNewCall(false);
    }

    this.stopNotificationService(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getExtras() == null || context == null) {
      stopNotificationService(context);
      return;
    }
    // Needed before setNewCall, which uses the preferences handle without a null check.
    CallPreferences.instance.init(context);
    // 推播服務回傳指令
    String action = intent.getStringExtra("Spark_Response_Action");
    Bundle bundle = intent.getBundleExtra("Spark_FCM_Data");
    if (action == null || bundle == null) {
      stopNotificationService(context);
      return;
    }
    handleAction(context, action, bundle);
  }
}
