/*
 * Started by Firebase when the FCM token changes; hands the new token on through FcmManager.
 */
package com.selvotra.notifications.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmTokenService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        FcmManager.getInstance().wantsTokenRefresh();
    }
}
