/*
 * Stand-in for the device's Google Play services app, which this machine lacks: it answers the
 * instance-ID token request that firebase-iid broadcasts (com.google.iid.TOKEN_REQUEST) with a
 * token made from the request's sender id, app id and a random part, through the messenger the
 * request carries.
 */
package com.google.android.gms.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

public class TokenRequestReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent request) {
    String token = request.getStringExtra("sender") + ":" + request.getStringExtra("gmp_app_id")
        + ":" + UUID.randomUUID().toString().replace("-", "");
    Message reply = Message.obtain();
    reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
        .putExtra("registration_id", request.getStringExtra("kid") + token);
    try {
      ((Messenger) request.getParcelableExtra("google.messenger")).send(reply);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }
}
