/*
 * Lazily creates one shared manager that starts Firebase against the current Unity activity and
 * hands the current FCM registration token to the registered callbacks. init stores the callbacks
 * before requesting the token, so the token is delivered at once; later wantsTokenRefresh calls
 * resend it and do nothing while no callbacks are set.
 */
package com.selvotra.notifications.fcm;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class FcmManager {

    private FcmCallbacks fcmCallbacks;
    private static FcmManager instance;

    public static FcmManager getInstance() {
        if (instance == null)
            instance = new FcmManager();

        return instance;
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as missing or outdated Play
     * services, yields false.
     */
    public boolean isPlayServicesSupported() {
        return GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(UnityPlayer.currentActivity) == ConnectionResult.SUCCESS;
    }

    public void init(FcmCallbacks callbacks) {
        fcmCallbacks = callbacks;
        FirebaseApp.initializeApp(UnityPlayer.currentActivity);
        wantsTokenRefresh();
    }

    FcmCallbacks getCallbacks() {
        return fcmCallbacks;
    }

    void wantsTokenRefresh() {
        if (fcmCallbacks != null) {
            String token = FirebaseInstanceId.getInstance().getToken();
            fcmCallbacks.onFcmTokenReceived(token);
        }
    }
}
