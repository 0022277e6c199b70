/*
 * Checks the camera plug-in against two cameras under Robolectric: camera 0 at the back with auto
 * and continuous-video focus, and camera 1 at the front with fixed focus only. Before each test,
 * the plug-in's static instance is cleared and the cameras are added again, so getInstance builds
 * a fresh plug-in for every test. The tests cover listing cameras, waiting for the permission
 * answer, the frame path from preview buffer to the YUV and RGBA copies and back, refusing a
 * preview size the device lacks, and focus modes.
 */
package com.selvotra.fusioncam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.renderscript.Allocation;
import android.renderscript.RSInvalidStateException;

import com.selvotra.PluginTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class FusionCamTest extends PluginTestBase {
  private FusionCamAndroid fusionCam;

  @Before
  public void startPlugin() throws Exception {
    // Clears the instance first, so state from another test's capture or focus does not carry
    // over.
    clearStatic(FusionCamAndroid.class, "instance");
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "auto,continuous-video");
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "fixed");
    fusionCam = FusionCamAndroid.getInstance("fusioncam");
  }

  @Test
  public void listsCamerasWithNamesOrientationsAndFormats() throws Exception {
    assertEquals(2, fusionCam.getCameraCount());
    assertEquals("Primary (Back)", fusionCam.getCameraName(0));
    assertEquals("Secondary (Front)", fusionCam.getCameraName(1));
    assertFalse(fusionCam.isCameraFrontFacing(0));
    assertTrue(fusionCam.isCameraFrontFacing(1));
    assertEquals(90, fusionCam.getRawCameraOrientation(0));
    assertEquals(90, fusionCam.getRawCameraOrientation(1));
    // The 4.2 focal length and the 60.5 view angle checked below come from the parameters
    // addCamera writes.
    assertEquals(4.2f, fusionCam.getCameraFocalLength(1), 0);
    // Unity reads the formats' fields by name.
    Object[] formats = fusionCam.getVideoFormats(0);
    assertEquals(2, formats.length);
    assertEquals(640, field(formats[1], "width"));
    assertEquals(480, field(formats[1], "height"));
    assertEquals(60.5f, field(formats[1], "horizontalFieldOfView"));
    assertEquals(0, fusionCam.getCurrentDisplayOrientation());
  }

  @Test
  public void cameraPermissionRequestWaitsForAttachAndTheAnswer() {
    assertFalse(fusionCam.hasCameraPermission());
    fusionCam.requestCameraPermission();
    assertTrue(fusionCam.isWaitingForUserResponse());
    // Before the looper runs, no request activity has been started, yet the plug-in already
    // reports it is waiting.
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

    idleAll();
    // 4001 is the request code of the request that answerPermissionRequest answered.
    assertEquals(4001, answerPermissionRequest(true));
    assertFalse(fusionCam.isWaitingForUserResponse());
    assertTrue(fusionCam.hasCameraPermission());
  }

  @Test
  public void captureHandsOutTheFramePinnedInBothFormats() throws Exception {
    assertTrue(fusionCam.selectCamera(0));
    fusionCam.setVideoFormat(0);
    assertTrue(fusionCam.startCapture());
    Camera camera = (Camera) field(fusionCam, "cam");
    ShadowCamera device = shadowOf(camera);

    // A red 320x240 NV21 frame: Y 81, then V 240 and U 90 for each 2x2 block.
    byte[] buffer = device.getAddedCallbackBuffers().get(0);
    int pixels = 320 * 240;
    for (int i = 0; i < pixels * 3 / 2; i++) {
      // Because pixels is even, chroma bytes at even indices hold V (240) and those at odd indices
      // hold U (90).
      buffer[i] = (byte) (i < pixels ? 81 : i % 2 == 0 ? 240 : 90);
    }
    long before = System.currentTimeMillis();
    device.invokePreviewCallback(buffer);
    long after = System.currentTimeMillis();

    assertEquals(1, fusionCam.getAvailableFrameCount());
    long yuv = fusionCam.getOldestFrameYUV(320, 240);
    // Reads the last two Y bytes and then the first V,U pair, where the Y plane ends and the
    // chroma plane begins.
    assertArrayEquals(new byte[] {81, 81}, read(yuv + pixels - 2, 2));
    assertArrayEquals(new byte[] {(byte) 240, 90}, read(yuv + pixels, 2));
    assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255}, read(fusionCam.getOldestFrameRGBA(320, 240), 4));
    // A size other than the 320x240 capture size gives address 0 for both formats.
    assertEquals(0, fusionCam.getOldestFrameRGBA(640, 480));
    assertEquals(0, fusionCam.getOldestFrameYUV(640, 480));
    long timestamp = fusionCam.getOldestFrameTimestamp();
    // The timestamp lies in the milliseconds between just before and just after the preview
    // callback.
    assertTrue(before <= timestamp && timestamp <= after);

    fusionCam.discardOldestFrame();
    assertEquals(0, fusionCam.getAvailableFrameCount());
    // The discarded frame's buffer is added back to the camera as its second callback buffer, the
    // same array.
    assertSame(buffer, device.getAddedCallbackBuffers().get(1));
    // Read before stopCapture, so the allocation can be checked once stopCapture has destroyed it.
    Allocation rgbaOut = (Allocation) field(fusionCam, "rgbaOut");
    fusionCam.stopCapture();
    assertFalse(device.isPreviewing());
    // Destroyed by stopCapture, so a second destroy is refused.
    assertThrows(RSInvalidStateException.class, rgbaOut::destroy);
    fusionCam.destroy();
    assertTrue(device.isReleased());
  }

  @Test
  public void captureRefusesAPreviewSizeTheDeviceLacks() throws Exception {
    assertTrue(fusionCam.selectCamera(0));
    fusionCam.setVideoFormat(1);
    ((Camera) field(fusionCam, "cam")).getParameters().set("preview-size-values", "320x240");
    assertFalse(fusionCam.startCapture());
  }

  @Test
  public void focusModesWorkOnlyWhereTheCameraOffersThem() throws Exception {
    // With no camera selected yet, auto-focus is refused.
    assertFalse(fusionCam.startAutoFocus());
    assertTrue(fusionCam.selectCamera(0));
    assertTrue(fusionCam.enterContinuousVideoMode());
    assertTrue(fusionCam.startAutoFocus());
    Camera camera = (Camera) field(fusionCam, "cam");
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    // The device's focus callback clears the plug-in's in-flight flag.
    assertFalse((Boolean) field(fusionCam, "doingAutoFocus"));

    // Camera 1 offers only fixed focus, so both continuous video mode and auto-focus are refused
    // there.
    assertTrue(fusionCam.selectCamera(1));
    assertFalse(fusionCam.enterContinuousVideoMode());
    assertFalse(fusionCam.startAutoFocus());
  }
}
