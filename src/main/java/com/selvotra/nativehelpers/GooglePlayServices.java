/*
 * Wraps Google Play services for the Unity activity with a synchronous availability check and an
 * asynchronous request to install, enable or update them. The request is posted to the activity's
 * main looper, and its result reaches the caller through MakeAvailableResult as a single success
 * flag taken from the returned Task.
 */
package com.selvotra.nativehelpers;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GooglePlayServices {
  public static final String TAG = "PF-PlayServices";

  public interface MakeAvailableResult {
    void onComplete(boolean success);
  }

  public static boolean isGooglePlayServicesAvailable() {
    int status = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
    Log.d(TAG, "isGooglePlayServicesAvailable() == " + status);
    // Only SUCCESS counts; statuses such as missing or out of date give false, and the logged
    // status shows which.
    return status == ConnectionResult.SUCCESS;
  }

  public static void makeGooglePlayServicesAvailable(final MakeAvailableResult callback) {
    // The request can show dialogs, so it is posted to the main thread instead of running on the
    // caller's thread.
    Handler uiHandler = new Handler(UnityPlayer.currentActivity.getMainLooper());
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        GoogleApiAvailability.getInstance()
            .makeGooglePlayServicesAvailable(UnityPlayer.currentActivity)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(@NonNull Task<Void> task) {
                // isSuccessful() is false for both a failed and a cancelled task, so the callback
                // cannot tell them apart.
                callback.onComplete(task.isSuccessful());
              }
            });
      }
    });
  }
}
