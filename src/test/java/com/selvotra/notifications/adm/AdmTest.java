/*
 * Exercises the ADM path from end to end. A register call or a RECEIVE broadcast reaches the app's
 * ADM receiver, which starts the handler service. runStartedServices runs that service, and its
 * callbacks either land in the recorded results or post a notification. The manifest check also
 * runs against the project's own manifest.
 */
package com.selvotra.notifications.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.selvotra.PluginTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AdmTest extends PluginTestBase {
  private final List<String> results = new ArrayList<>();

  @Before
  public void init() {
    // Each callback appends a tagged string, so comparing results.toString() checks both which
    // callback fired and that it fired exactly once.
    AdmManager.getInstance().init(new AdmCallbacks() {
      public void onRegistered(String id) { results.add("registered " + id); }
      public void onRegistrationError(String reason) { results.add("error " + reason); }
      public void onUnregistered(String id) { results.add("unregistered " + id); }
    });
  }

  @Test
  public void registerDeliversTheIdToTheCallbacks() throws Exception {
    PackageInfo adm = new PackageInfo();
    adm.packageName = "com.amazon.device.messaging";
    // ADM.isSupported looks up the service package by name, so installing an otherwise empty
    // PackageInfo under that name is enough.
    shadowOf(activity.getPackageManager()).installPackage(adm);
    AdmManager.getInstance().register();
    runStartedServices();

    String id = AdmManager.getInstance().getRegistrationId();
    assertNotNull(id);
    assertEquals("[registered " + id + "]", results.toString());
  }

  @Test
  public void registerWithoutAdmDeliversAnError() throws Exception {
    AdmManager.getInstance().register();
    runStartedServices();
    // With no such package installed, startRegister broadcasts the error extra instead of an id.
    assertEquals("[error SERVICE_NOT_AVAILABLE]", results.toString());
  }

  @Test
  public void messageIsShownAsNotification() throws Exception {
    activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
        .setPackage(activity.getPackageName())
        .putExtra("com.selvotra.extras.TITLE", "Hello")
        .putExtra("com.selvotra.extras.TEXT", "World"));
    runStartedServices();
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("World", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
  }

  @Test
  public void projectManifestPassesTheAdmCheck() {
    AdmManager.getInstance().checkManifestCorrect();
  }
}
