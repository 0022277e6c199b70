package com.selvotra;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.android.gms.standin.TokenRequestReceiver;
import com.selvotra.notifications.fcm.FcmTokenService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for the tests and the example: a real activity as UnityPlayer.currentActivity,
 * and the device where Robolectric needs telling.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
  protected Activity activity;

  @Before
  public void startActivity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
  }

  /** Runs what Android would run by now on every looper, the services' worker threads too. */
  protected static void idleAll() {
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }

  /** Delivers pending broadcasts, then runs each service they started as Android would. */
  @SuppressWarnings("unchecked")
  protected void runStartedServices() throws ClassNotFoundException {
    idleAll();
    Intent intent;
    while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
      String name = intent.getComponent() != null ? intent.getComponent().getClassName()
          : activity.getPackageManager().resolveService(intent, 0).serviceInfo.name;
      Class<? extends Service> service = (Class<? extends Service>) Class.forName(name);
      Robolectric.buildService(service, intent).create().startCommand(0, 1);
      idleAll();
    }
  }

  /** The device's camera: its info, and parameters that the plug-in reads on each open. */
  protected static void addCamera(int id, int facing, int orientation, String focusModes) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    parameters.set("focal-length", "4.2");
    parameters.set("horizontal-view-angle", "60.5");
    parameters.set("focus-mode-values", focusModes);
    parameters.set("focus-mode", focusModes.split(",")[0]);
    parameters.set("whitebalance-values", "auto");
    camera.setParameters(parameters);
    camera.release();
  }

  /** Reads a field by name, as Unity does through JNI. */
  protected static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Forgets a singleton the plug-in keeps in a static field, as a new process would. */
  protected static void clearStatic(Class<?> owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Reads memory at an address the plug-in hands to Unity, as Unity's native code does. */
  protected static byte[] read(long address, int length) throws Exception {
    Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = unsafe.getByte(address + i);
    }
    return bytes;
  }

  /** Installs a browser: an activity that views http and https links. */
  protected void installBrowser() {
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
  }

  /**
   * Installs the Play services stand-in, and binds FcmTokenService for firebase-iid as Android
   * would.
   */
  protected void installPlayServices() {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    gms.versionCode = 11910000;
    gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
    gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    shadowOf(activity.getPackageManager()).installPackage(gms);
    activity.getApplicationContext().registerReceiver(new TokenRequestReceiver(),
        new IntentFilter("com.google.iid.TOKEN_REQUEST"));
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
    Service service = Robolectric.buildService(FcmTokenService.class, event).create().get();
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        event, new ComponentName(activity, FcmTokenService.class), service.onBind(event));
  }

  /**
   * The user's answer to the permission request the activity started last, delivered to the
   * requesting fragment as Android does. Returns the request code, or -1 when none was made.
   */
  protected int answerPermissionRequest(boolean grant) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    if (request == null) {
      return -1;
    }
    String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      shadowOf(activity.getApplication()).grantPermissions(names);
    }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    return request.requestCode;
  }
}
