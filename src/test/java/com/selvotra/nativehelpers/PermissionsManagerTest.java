/*
 * Checks that the permissions helper keeps a single request outstanding. A second request is
 * refused while one waits, and nothing is launched until the looper is idled. Answering the
 * prompt, granted or denied, clears the wait so the next request is accepted.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selvotra.PluginTestBase;

import org.junit.Test;

public class PermissionsManagerTest extends PluginTestBase {
  @Test
  public void oneRequestAtATimeSentOnAttachAndEndedByTheAnswer() throws Exception {
    // Resetting the singleton's static field gives each run a helper with no pending request left
    // by earlier tests.
    clearStatic(PermissionsManager.class, "instance");
    PermissionsManager permissions = PermissionsManager.getInstance();
    String audio = Manifest.permission.RECORD_AUDIO;
    assertFalse(permissions.hasPermission(audio));

    assertTrue(permissions.requestPermission(audio));
    // Refused because the audio request is still waiting for an answer.
    assertFalse(permissions.requestPermission(Manifest.permission.CAMERA));
    assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    idleAll();
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(audio, true);
    assertTrue(permissions.shouldShowPermissionRationale(audio));
    assertEquals(4002, answerPermissionRequest(true));
    assertFalse(permissions.isWaitingForUserResponse());
    assertTrue(permissions.hasPermission(audio));

    assertTrue(permissions.requestPermission(Manifest.permission.CAMERA));
    assertEquals(4002, answerPermissionRequest(false));
    assertFalse(permissions.isWaitingForUserResponse());
    assertFalse(permissions.hasPermission(Manifest.permission.CAMERA));
  }
}
