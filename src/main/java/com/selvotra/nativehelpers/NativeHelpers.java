/*
 * Gives the Unity side small platform services: one flag from the player settings XML, a check
 * that a URL can be opened, the device ID, the primary ABI, URL sharing through the system
 * chooser, and free disk space. The settings file is parsed on the first useObb call into a Bundle
 * cached in a static field, so later calls read memory only.
 */
package com.selvotra.nativehelpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NativeHelpers {
  /**
   * Null until the first successful parse; a failed parse leaves it null, so the next call
   * retries.
   */
  private static Bundle settings = null;

  private static Bundle loadSettings() {
    InputStream settingsStream = null;
    try {
      // A file at this path is tried first; otherwise the asset manager opens the same entry,
      // whose names leave out the assets/ prefix.
      File file = new File(UnityPlayer.currentActivity.getPackageCodePath(),
          "assets/bin/Data/settings.xml");
      if (file.exists()) {
        settingsStream = new FileInputStream(file);
      } else {
        settingsStream = UnityPlayer.currentActivity.getAssets().open("bin/Data/settings.xml");
      }

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(settingsStream, null);
      Bundle settingsBundle = new Bundle();
      int event = xpp.getEventType();
      String nameAttribute = null;
      String type = null;
      // Tracks the latest start tag as the value type and its name attribute, then stores the
      // element's text under that name; for example <bool name="useObb">true</bool> stores useObb
      // as boolean true.
      while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
          type = xpp.getName();
          for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (xpp.getAttributeName(i).equalsIgnoreCase("name")) {
              nameAttribute = xpp.getAttributeValue(i);
            }
          }
        } else if (event == XmlPullParser.END_TAG) {
          // Clearing the type on an end tag keeps text between elements, such as whitespace after
          // a closing tag, from being stored.
          type = null;
        } else if (event == XmlPullParser.TEXT) {
          if (nameAttribute != null) {
            String value = xpp.getText();
            if (type != null) {
              if (type.equalsIgnoreCase("integer")) {
                // parseInt and parseFloat throw on malformed text, which the catch below turns
                // into a RuntimeException.
                settingsBundle.putInt(nameAttribute, Integer.parseInt(value));
              } else if (type.equalsIgnoreCase("string")) {
                settingsBundle.putString(nameAttribute, value);
              } else if (type.equalsIgnoreCase("bool")) {
                settingsBundle.putBoolean(nameAttribute, Boolean.parseBoolean(value));
              } else if (type.equalsIgnoreCase("float")) {
                settingsBundle.putFloat(nameAttribute, Float.parseFloat(value));
              }
              // Only the first text chunk of an element is stored, and a tag of an unknown type
              // uses up the name without storing anything.
              nameAttribute = null;
            }
          }
        }
        event = xpp.next();
      }

      return settingsBundle;
    } catch (Exception e) {
      // Any failure, from opening the file to a bad number, is rethrown unchecked with only its
      // message kept.
      throw new RuntimeException("Unable to locate player settings. " + e.getLocalizedMessage());
    } finally {
      if (settingsStream != null) {
        try {
          settingsStream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public static boolean useObb() {
    if (settings == null) {
      settings = loadSettings();
    }
    // getBoolean gives false when the key is missing or was stored with another type.
    return settings.getBoolean("useObb");
  }

  public static boolean canOpenURL(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // resolveActivity is null when no installed activity handles ACTION_VIEW for this URI; nothing
    // is launched here.
    return intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null;
  }

  public static String getAndroidID() {
    return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  public static String getAbi() {
    // Before API 21 only the single CPU_ABI field exists; from 21 the first SUPPORTED_ABIS entry
    // is the preferred one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return Build.CPU_ABI;
    }
    return Build.SUPPORTED_ABIS[0];
  }

  public static void shareUrl(String title, String label, String url) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // Label and URL travel in one text extra separated by a blank line; title becomes the
    // chooser's heading.
    sendIntent.putExtra(Intent.EXTRA_TEXT, label + "\n\n" + url);
    UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, title));
  }

  public static long getFreeSpace(String path) {
    // getFreeSpace returns 0 for a path that does not name a partition.
    return new File(path).getFreeSpace();
  }
}
