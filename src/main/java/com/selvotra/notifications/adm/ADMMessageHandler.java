/*
 * Handles Amazon Device Messaging events: an incoming message is displayed through
 * NotificationService, and registration results are forwarded to the callbacks stored in
 * AdmManager. The nested receiver hands its broadcasts to this handler class.
 */
package com.selvotra.notifications.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.selvotra.notifications.NotificationService;

public class ADMMessageHandler extends ADMMessageHandlerBase {
  public static class MessageAlertReceiver extends ADMMessageReceiver {
    public MessageAlertReceiver() {
      super(ADMMessageHandler.class);
    }
  }

  public ADMMessageHandler() {
    super(ADMMessageHandler.class.getName());
  }

  /**
   * Lets a caller supply its own name to the base class instead of this class's name.
   */
  public ADMMessageHandler(final String className) {
    super(className);
  }

  @Override
  protected void onMessage(final Intent intent) {
    // The handler itself serves as the Context for displaying the notification.
    NotificationService.getInstance().displayNotification(this, intent.getExtras());
  }

  @Override
  protected void onRegistrationError(final String reason) {
    // getCallbacks returns what AdmManager.init stored, so init must run before any registration
    // result arrives, here and in the two methods below.
    AdmManager.getInstance().getCallbacks().onRegistrationError(reason);
  }

  @Override
  protected void onRegistered(final String newRegistrationId) {
    AdmManager.getInstance().getCallbacks().onRegistered(newRegistrationId);
  }

  @Override
  protected void onUnregistered(final String oldRegistrationId) {
    AdmManager.getInstance().getCallbacks().onUnregistered(oldRegistrationId);
  }
}
