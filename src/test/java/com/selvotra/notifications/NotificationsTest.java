/*
 * Calls the alarm receiver directly with intents that carry a title, a text and an intended
 * package. It then reads what the shadowed notification manager holds, to check which alarms post
 * a notification and with what content.
 */
package com.selvotra.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvotra.PluginTestBase;
import com.selvotra.resources.R;

import org.junit.Test;

import java.util.List;

public class NotificationsTest extends PluginTestBase {
  /**
   * A null package and the app's own package both lead to a posted notification in the tests
   * below.
   */
  private Intent alarm(String title, String text, String pkg) {
    return new Intent(activity, NotificationAlarmReceiver.class)
        .putExtra("com.selvotra.extras.TITLE", title)
        .putExtra("com.selvotra.extras.TEXT", text)
        .putExtra("com.selvotra.extras.INTENDED_PACKAGE", pkg);
  }

  private List<Notification> posted() {
    return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  @Test
  public void eachAlarmPostsItsOwnNotification() {
    new NotificationAlarmReceiver().onReceive(activity, alarm("One", "First", null));
    new NotificationAlarmReceiver().onReceive(activity, alarm("Two", "Second", activity.getPackageName()));

    List<Notification> posted = posted();
    assertEquals(2, posted.size());
    assertEquals("One", shadowOf(posted.get(0)).getContentTitle());
    assertEquals("First", shadowOf(posted.get(0)).getContentText());
    assertEquals("Two", shadowOf(posted.get(1)).getContentTitle());
    // The second alarm adds its own notification instead of replacing the first, and that
    // notification carries the plug-in's drawable as its small icon.
    assertEquals(R.drawable.lightseekers_notification, posted.get(1).getSmallIcon().getResId());
  }

  @Test
  public void alarmForAnotherPackageShowsNothing() {
    // Any other package name suppresses posting.
    new NotificationAlarmReceiver().onReceive(activity, alarm("One", "First", "com.example.other"));
    assertEquals(0, posted().size());
  }
}
