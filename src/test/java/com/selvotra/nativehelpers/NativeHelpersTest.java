/*
 * Checks NativeHelpers against the Robolectric device: OBB use, opening URLs, Android id, ABI,
 * sharing and free space. It also checks the player settings read from an unpacked package. The
 * static settings field is cleared before each test, so each test reads its settings afresh. The
 * second test shows that a malformed settings file fails with an exception, and that the same call
 * succeeds once the file is mended.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.selvotra.PluginTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NativeHelpersTest extends PluginTestBase {
  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  @Before
  public void forgetSettings() throws Exception {
    // Forgets the settings NativeHelpers holds from an earlier read, so each test starts as a new
    // process would.
    clearStatic(NativeHelpers.class, "settings");
  }

  @Test
  public void helpersAnswerFromTheDevice() {
    assertFalse(NativeHelpers.useObb());

    installBrowser();
    assertTrue(NativeHelpers.canOpenURL("https://example.com/"));
    // No activity handles mailto links on this device, so canOpenURL reports false.
    assertFalse(NativeHelpers.canOpenURL("mailto:someone@example.com"));

    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    assertEquals("abc123", NativeHelpers.getAndroidID());
    assertEquals(Build.SUPPORTED_ABIS[0], NativeHelpers.getAbi());

    NativeHelpers.shareUrl("Share", "Look", "https://example.com/");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The share text is the message, a blank line, then the URL.
    assertEquals("Look\n\nhttps://example.com/", send.getStringExtra(Intent.EXTRA_TEXT));

    File files = activity.getFilesDir();
    assertEquals(files.getFreeSpace(), NativeHelpers.getFreeSpace(files.getPath()));
    // A path that does not exist gives 0.
    assertEquals(0, NativeHelpers.getFreeSpace("/no/such/partition"));
  }

  /** An activity whose package code lies unpacked in a folder. */
  public static class UnpackedActivity extends Activity {
    /**
     * Static, so it can be set before Robolectric builds the activity.
     */
    static File codePath;

    @Override
    public String getPackageCodePath() {
      return codePath.getPath();
    }
  }

  @Test
  public void settingsFileOverridesTheAssetAndAMalformedNumberFailsUntilMended() throws Exception {
    UnpackedActivity.codePath = temporary.getRoot();
    // Becomes Unity's current activity, so NativeHelpers looks for settings.xml under the
    // temporary folder.
    UnityPlayer.currentActivity = Robolectric.buildActivity(UnpackedActivity.class).setup().get();
    File file = new File(temporary.getRoot(), "assets/bin/Data/settings.xml");
    file.getParentFile().mkdirs();
    // The integer entry holds "x", which is not a number, so reading the settings fails.
    Files.write(file.toPath(), "<resources><integer name=\"n\">x</integer></resources>".getBytes(StandardCharsets.UTF_8));
    try {
      NativeHelpers.useObb();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("Unable to locate player settings."));
    }
    // A valid file written after the failure is read on the next call, so the earlier failure is
    // not kept.
    Files.write(file.toPath(), ("<resources><integer name=\"n\">3</integer><string name=\"useObb\">true</string>"
        + "<bool name=\"useObb\">true</bool></resources>").getBytes(StandardCharsets.UTF_8));
    assertTrue(NativeHelpers.useObb());
  }
}
