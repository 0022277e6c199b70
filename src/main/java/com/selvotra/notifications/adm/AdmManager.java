/*
 * Holds one lazily created ADM client bound to the Unity activity, together with the callbacks
 * that ADMMessageHandler reports registration results to. init should be called before register so
 * that those results have a receiver.
 */
package com.selvotra.notifications.adm;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.unity3d.player.UnityPlayer;

/**
 * Manages the work of integrating with the Amazon Device Messaging service.
 */
public class AdmManager {
  private static AdmManager instance;
  /**
   * Built with the instance, so the first getInstance call needs UnityPlayer.currentActivity set.
   */
  private final ADM adm = new ADM(UnityPlayer.currentActivity);
  private AdmCallbacks admCallbacks;

  public static AdmManager getInstance() {
    if (instance == null) {
      instance = new AdmManager();
    }

    return instance;
  }

  private AdmManager() {}

  public void init(AdmCallbacks admCallbacks) {
    this.admCallbacks = admCallbacks;
  }

  public boolean isSupported() {
    return adm.isSupported();
  }

  public String getRegistrationId() {
    return adm.getRegistrationId();
  }

  public void register() {
    // Registration finishes asynchronously; the id arrives through the handler's onRegistered or
    // an error through onRegistrationError.
    adm.startRegister();
  }

  public void checkManifestCorrect() {
    // Checks the app manifest against ADM's requirements during development.
    ADMManifest.checkManifestAuthoredProperly(UnityPlayer.currentActivity);
  }

  /**
   * Package-private so that only the handler in this package reads the callbacks.
   */
  AdmCallbacks getCallbacks() {
    return admCallbacks;
  }
}
