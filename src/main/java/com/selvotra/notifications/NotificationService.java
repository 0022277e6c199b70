/*
 * Shows a notification built from broadcast or message extras: title and text under the
 * com.selvotra.extras keys, the app's notification icon, and a channel from API 26. Each call
 * gets its own id, so one notification does not replace another.
 */
package com.selvotra.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.selvotra.resources.R;

public class NotificationService {
  private static final String CHANNEL_ID = "com.selvotra.notifications";
  private static NotificationService instance;
  private int nextId;

  public static NotificationService getInstance() {
    if (instance == null) {
      instance = new NotificationService();
    }

    return instance;
  }

  public void displayNotification(Context context, Bundle extras) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
          NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    builder.setSmallIcon(R.drawable.lightseekers_notification)
        .setContentTitle(extras.getString("com.selvotra.extras.TITLE"))
        .setContentText(extras.getString("com.selvotra.extras.TEXT"))
        .setAutoCancel(true);
    manager.notify(nextId++, builder.build());
  }
}
