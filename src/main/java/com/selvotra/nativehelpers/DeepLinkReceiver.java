/*
 * Turns the data URI of the Unity activity's launch intent into a deep-link event that callers
 * poll for and then read field by field. isEventPending must run first, since it builds the active
 * event and the getters and clearEvent read it without a null check. clearEvent files the event
 * under its deepLinkTimestamp value, so the same intent, still attached to the activity, is not
 * reported twice.
 */
package com.selvotra.nativehelpers;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkReceiver {
  private static class DeepLinkEvent {
    final String urlPath;
    final Map<String, String> urlQueryParams;

    DeepLinkEvent(String urlPath, Map<String, String> urlQueryParams) {
      this.urlPath = urlPath;
      this.urlQueryParams = urlQueryParams;
    }
  }

  private static DeepLinkEvent activeEvent;
  /**
   * Keyed by deepLinkTimestamp; grows by one entry per cleared event.
   */
  private static Map<String, DeepLinkEvent> previousEvents = new HashMap<>();

  public static boolean isEventPending() {
    Intent intent = UnityPlayer.currentActivity.getIntent();
    if (intent.getData() != null) {
      Uri uri = intent.getData();
      String eventQueryParam = uri.getQueryParameter("deepLinkTimestamp");
      // The timestamp acts as the event id: a URI without it, or with an id already cleared,
      // leaves activeEvent as it was.
      if (eventQueryParam != null && !previousEvents.containsKey(eventQueryParam)) {
        Map<String, String> queryParams = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
          queryParams.put(name, uri.getQueryParameter(name));
        }
        activeEvent = new DeepLinkEvent(uri.getHost(), queryParams);
      }
    }
    return activeEvent != null;
  }

  public static String getEventUrlPath() {
    return activeEvent.urlPath;
  }

  public static String getEventUrlQuery(String name) {
    return activeEvent.urlQueryParams.get(name);
  }

  public static void clearEvent() {
    // Recording the id before nulling the event is what stops isEventPending from rebuilding it
    // from the unchanged intent.
    previousEvents.put(activeEvent.urlQueryParams.get("deepLinkTimestamp"), activeEvent);
    activeEvent = null;
  }
}
