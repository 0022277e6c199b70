/*
 * Receives a notification broadcast and passes its extras to NotificationService for display,
 * unless the extras name another package. A missing package extra counts as this app, so the
 * notification is shown.
 */
package com.selvotra.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("SelvoTra-Notification", "Notification broadcast received");
    Bundle extras = intent.getExtras();
    String intendedPackage =
        extras.getString("com.selvotra.extras.INTENDED_PACKAGE");
    // Only a non-null package name different from this app's is ignored.
    if (intendedPackage != null && !intendedPackage.equals(context.getPackageName())) {
      Log.d("SelvoTra-Notification", "Ignoring notification for different package: " +
          intendedPackage);
    } else {
      Log.d("SelvoTra-Notification", "Intended package: " + intendedPackage);
      NotificationService.getInstance().displayNotification(context, extras);
    }
  }
}
