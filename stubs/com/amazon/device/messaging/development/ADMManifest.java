/*
 * Stand-in for Amazon's ADM SDK: checks through the package manager that the app's manifest
 * declares a receiver for both ADM actions and an ADM handler service, and throws naming what is
 * missing.
 */
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.amazon.device.messaging.ADMMessageHandlerBase;

public class ADMManifest {
  public static void checkManifestAuthoredProperly(Context context) {
    PackageManager pm = context.getPackageManager();
    String missing = "";
    for (String action : new String[] {"REGISTRATION", "RECEIVE"}) {
      Intent intent = new Intent("com.amazon.device.messaging.intent." + action)
          .setPackage(context.getPackageName());
      if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
        missing += " a receiver for " + intent.getAction() + ";";
      }
    }
    boolean handler = false;
    try {
      ServiceInfo[] services = pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SERVICES).services;
      for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
        handler |= ADMMessageHandlerBase.class.isAssignableFrom(Class.forName(service.name));
      }
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      missing += " " + e.getMessage() + ";";
    }
    if (!handler) {
      missing += " a service extending ADMMessageHandlerBase;";
    }
    if (!missing.isEmpty()) {
      throw new IllegalStateException("ADM manifest is missing:" + missing);
    }
  }
}
