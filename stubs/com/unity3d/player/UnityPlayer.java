/*
 * Stand-in for Unity's engine class, which loads this plug-in and is not rebuilt here. It holds
 * only the static activity that the plug-in reads; the host (the example or a test) sets it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;
}
