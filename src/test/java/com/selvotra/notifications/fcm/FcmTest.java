package com.selvotra.notifications.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.standin.TokenRequestReceiver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selvotra.PluginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class FcmTest extends PluginTestBase {
  @Test
  public void initDeliversTheTokenThePlayServicesStandInMade() throws Exception {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    gms.versionCode = 11910000;
    gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
    gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    Shadows.shadowOf(activity.getPackageManager()).installPackage(gms);
    activity.getApplicationContext().registerReceiver(new TokenRequestReceiver(),
        new IntentFilter("com.google.iid.TOKEN_REQUEST"));
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
    Service service = Robolectric.buildService(FcmTokenService.class, event).create().get();
    Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        event, new ComponentName(activity, FcmTokenService.class), service.onBind(event));

    final List<String> tokens = new ArrayList<>();
    FcmManager.getInstance().init(new FcmCallbacks() {
      public void onFcmTokenReceived(String token) { tokens.add(token); }
    });
    assertNull(tokens.get(0));
    for (int i = 0; i < 50 && tokens.size() < 2; i++) {
      runStartedServices();
      Thread.sleep(100);
    }
    assertTrue(tokens.get(1).startsWith("123456789012:"));
    assertEquals(tokens.get(1), FirebaseInstanceId.getInstance().getToken());
  }
}
