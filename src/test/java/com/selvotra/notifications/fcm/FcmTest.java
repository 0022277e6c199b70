/*
 * Checks that FCM init reports a token twice. The first report is null. The second is the token
 * sent back for firebase-iid's request, and it must match what FirebaseInstanceId returns.
 */
package com.selvotra.notifications.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selvotra.PluginTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FcmTest extends PluginTestBase {
  @Test
  public void initDeliversTheTokenThePlayServicesStandInMade() throws Exception {
    installPlayServices();
    final List<String> tokens = new ArrayList<>();
    FcmManager.getInstance().init(new FcmCallbacks() {
      public void onFcmTokenReceived(String token) { tokens.add(token); }
    });
    assertNull(tokens.get(0));
    // Polls at most 50 times, 100 ms apart (about 5 seconds), running started services until the
    // second token arrives.
    for (int i = 0; i < 50 && tokens.size() < 2; i++) {
      runStartedServices();
      Thread.sleep(100);
    }
    assertTrue(tokens.get(1).startsWith("123456789012:"));
    assertEquals(tokens.get(1), FirebaseInstanceId.getInstance().getToken());
  }
}
