/*
 * Stand-in for Amazon's ADM SDK: an IntentService that hands each ADM intent to the matching
 * method: a registration result, a registration error, an unregistration, or a message.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
  protected ADMMessageHandlerBase(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
      onMessage(intent);
    } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
      if (intent.hasExtra("error")) {
        onRegistrationError(intent.getStringExtra("error"));
      } else if (intent.hasExtra("unregistered")) {
        onUnregistered(intent.getStringExtra("unregistered"));
      } else {
        onRegistered(intent.getStringExtra("registration_id"));
      }
    }
  }

  protected abstract void onMessage(Intent intent);

  protected abstract void onRegistrationError(String reason);

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);
}
