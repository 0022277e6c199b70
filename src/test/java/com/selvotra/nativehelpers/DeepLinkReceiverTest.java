/*
 * Checks that the deep link receiver reports the activity's view intent as an event only when the
 * link carries deepLinkTimestamp. It reads the path and query from such a link, and reports the
 * event no more once clearEvent has run.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.selvotra.PluginTestBase;

import org.junit.Test;

public class DeepLinkReceiverTest extends PluginTestBase {
  /**
   * Plays the app being opened by a link: the link becomes the activity's current intent.
   */
  private void open(String uri) {
    activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  @Test
  public void eventIsReadThenNotReportedAgainAfterClear() {
    open("game://store?deepLinkTimestamp=1700000000&item=booster");
    assertTrue(DeepLinkReceiver.isEventPending());
    assertEquals("store", DeepLinkReceiver.getEventUrlPath());
    assertEquals("booster", DeepLinkReceiver.getEventUrlQuery("item"));
    DeepLinkReceiver.clearEvent();
    assertFalse(DeepLinkReceiver.isEventPending());
  }

  @Test
  public void linkWithoutTimestampIsNoEvent() {
    open("game://store?item=booster");
    assertFalse(DeepLinkReceiver.isEventPending());
  }
}
