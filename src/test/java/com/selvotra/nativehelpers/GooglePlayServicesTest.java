/*
 * Checks the plug-in's Play services answer against GoogleApiAvailability on a device without Play
 * services, where FcmManager agrees. A make-available request whose dialog the user cancels
 * reports exactly one false.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selvotra.PluginTestBase;
import com.selvotra.notifications.fcm.FcmManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GooglePlayServicesTest extends PluginTestBase {
  @Test
  public void checksAgreeWithTheLibraryAndADismissedRequestFails() {
    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    // Nothing installs Play services in this test, so the library reports a status other than
    // SUCCESS.
    assertNotEquals(ConnectionResult.SUCCESS, status);
    assertEquals(false, GooglePlayServices.isGooglePlayServicesAvailable());
    assertEquals(false, FcmManager.getInstance().isPlayServicesSupported());

    final List<Boolean> results = new ArrayList<>();
    GooglePlayServices.makeGooglePlayServicesAvailable(new GooglePlayServices.MakeAvailableResult() {
      public void onComplete(boolean success) { results.add(success); }
    });
    idleAll();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Dismissing the dialog should complete the request once, with false.
    dialog.cancel();
    idleAll();
    assertEquals(Collections.singletonList(false), results);
  }
}
