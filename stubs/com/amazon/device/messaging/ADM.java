/*
 * Stand-in for Amazon's ADM SDK and the device's ADM service, which no registry serves. The
 * device offers ADM when a package com.amazon.device.messaging is installed. Registering makes an
 * id for this app, keeps it, and sends the registration result to the app's ADM receiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public class ADM {
  static final String SERVICE_PACKAGE = "com.amazon.device.messaging";
  static final String ACTION_REGISTRATION = SERVICE_PACKAGE + ".intent.REGISTRATION";
  static final String ACTION_RECEIVE = SERVICE_PACKAGE + ".intent.RECEIVE";
  private static final String KEY_ID = "registration_id";

  private final Context context;

  public ADM(Context context) {
    this.context = context;
  }

  public boolean isSupported() {
    try {
      context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public String getRegistrationId() {
    return context.getSharedPreferences(SERVICE_PACKAGE, Context.MODE_PRIVATE).getString(KEY_ID, null);
  }

  public void startRegister() {
    Intent result = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
    if (isSupported()) {
      String id = "amzn1.adm-registration.v3." + context.getPackageName() + "." + UUID.randomUUID();
      context.getSharedPreferences(SERVICE_PACKAGE, Context.MODE_PRIVATE).edit()
          .putString(KEY_ID, id).commit();
      result.putExtra(KEY_ID, id);
    } else {
      result.putExtra("error", "SERVICE_NOT_AVAILABLE");
    }
    context.sendBroadcast(result);
  }
}
