/*
 * Requests one runtime permission at a time through a headless fragment added to the Unity
 * activity, and tracks whether an answer is still outstanding. getInstance creates and commits the
 * fragment, but commit is asynchronous, so a request made before attachment is stored and sent
 * from onAttach. waitingForUserResponse is set by a request and cleared when a result for this
 * fragment's request code arrives; results are only logged, so callers check hasPermission
 * afterwards.
 */
package com.selvotra.nativehelpers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionsManager extends Fragment {
  /**
   * Set by the constructor, so every construction, including one by the system when it recreates
   * the fragment, replaces it.
   */
  private static PermissionsManager instance;

  private static final int REQUEST_PERMISSIONS = 4002;
  private static final String FRAGMENT_TAG = "com.selvotra.nativehelpers.PermissionsManager";
  public static final String TAG = "PF-Permissions";

  /**
   * Stays true from a request until its result arrives, which makes overlapping requests return
   * false.
   */
  private boolean waitingForUserResponse;
  /**
   * Holds a request only while the fragment is not attached; onAttach sends it and clears it.
   */
  private String[] wantedPermissions;

  public static PermissionsManager getInstance() {
    if (instance == null) {
      try {
        // The constructor assigns instance, which is the object the transaction then adds.
        new PermissionsManager();
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(instance, FRAGMENT_TAG);
        fragmentTransaction.commit();
      } catch (Throwable t) {
        Log.e(TAG, "Cannot get PermissionsManager fragment", t);
        // Returning null here lets the next call try again from scratch.
        instance = null;
      }
    }

    return instance;
  }

  public PermissionsManager() {
    instance = this;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (wantedPermissions != null) {
      requestPermissionsInner(wantedPermissions);
      wantedPermissions = null;
    }
  }

  public boolean hasPermission(String permission) {
    // Before API 23 permissions are granted at install time, so each one counts as held.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(permission)
            == PackageManager.PERMISSION_GRANTED;
  }

  public boolean shouldShowPermissionRationale(String permission) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return shouldShowRequestPermissionRationale(permission);
    }

    // Below API 23 there is no runtime prompt, so no rationale applies.
    return false;
  }

  /**
   * Initiates the request for the specified permission.
   * @param permission The permission requested
   * @return false if a permission request is already pending, true otherwise
   */
  public boolean requestPermission(String permission) {
    if (waitingForUserResponse) {
      return false;
    }

    waitingForUserResponse = true;
    String[] permissions = new String[] { permission };
    // Until the committed transaction attaches the fragment, requestPermissions cannot run, so the
    // request is deferred to onAttach.
    if (!isAdded() || getActivity() == null) {
      wantedPermissions = permissions;
    } else {
      requestPermissionsInner(permissions);
    }
    return true;
  }

  public boolean isWaitingForUserResponse() {
    return waitingForUserResponse;
  }

  private void requestPermissionsInner(String[] permissions) {
    // requestPermissions on a fragment exists only from API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(permissions, REQUEST_PERMISSIONS);
    } else {
      // Granted at install, so no answer will come.
      waitingForUserResponse = false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    if (requestCode == REQUEST_PERMISSIONS) {
      // An empty result array means the request was interrupted; it is logged as a denial.
      if (grantResults.length == 0) {
        Log.w(TAG, "User denied permission(s)");
      } else {
        for (int i = 0; i < grantResults.length; ++i) {
          // Guards indexing when the permissions array is shorter than grantResults.
          if (permissions == null || permissions.length <= i) {
             Log.w(TAG, "Mismatched permission lists - user probably denied");
          } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "User denied permission: " + permissions[i]);
          } else {
            Log.d(TAG, "User granted permission: " + permissions[i]);
          }
        }
      }

      // Cleared for any answer to this request code, granted or not, so a new request can start.
      waitingForUserResponse = false;
    }
  }
}
