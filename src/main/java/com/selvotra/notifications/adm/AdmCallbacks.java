/*
 * Receives ADM registration results; Unity's side implements it and hands it to AdmManager.init.
 */
package com.selvotra.notifications.adm;

public interface AdmCallbacks {
  void onRegistered(String registrationId);

  void onRegistrationError(String reason);

  void onUnregistered(String registrationId);
}
