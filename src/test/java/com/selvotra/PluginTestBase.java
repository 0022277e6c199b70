package com.selvotra;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Plays Unity's part for the tests: a real activity as UnityPlayer.currentActivity. */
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
}
