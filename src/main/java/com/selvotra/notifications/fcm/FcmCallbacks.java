/*
 * Receives the FCM registration token; Unity's side implements it and hands it to FcmManager.init.
 */
package com.selvotra.notifications.fcm;

public interface FcmCallbacks {
    void onFcmTokenReceived(String token);
}
