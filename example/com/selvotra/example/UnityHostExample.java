/*
 * The plug-in's start: plays Unity's part, and the device's, under Robolectric. It reads the file
 * named by -Dexample.input, one command a line, calls the plug-in's public methods and prints what
 * comes back. Run: mvn -q test -Dtest=UnityHostExample -Dexample.input=example/input.txt
 */
package com.selvotra.example;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.selvotra.PluginTestBase;
import com.selvotra.fusioncam.FusionCamAndroid;
import com.selvotra.nativehelpers.DeepLinkReceiver;
import com.selvotra.nativehelpers.GooglePlayServices;
import com.selvotra.nativehelpers.NativeHelpers;
import com.selvotra.nativehelpers.PermissionsManager;
import com.selvotra.notifications.NotificationAlarmReceiver;
import com.selvotra.notifications.adm.AdmCallbacks;
import com.selvotra.notifications.adm.AdmManager;
import com.selvotra.notifications.fcm.FcmCallbacks;
import com.selvotra.notifications.fcm.FcmManager;
import com.selvotra.tts.TextToSpeechManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public class UnityHostExample extends PluginTestBase
    implements AdmCallbacks, FcmCallbacks, GooglePlayServices.MakeAvailableResult {
  /**
   * Counts the tokens that onFcmTokenReceived reports, so the fcm command can stop waiting once a
   * second token has arrived.
   */
  private int fcmTokens;

  /**
   * Each callback prints with a two-space indent, so its output lines up under the "> " echo of
   * the command that set it off.
   */
  public void onRegistered(String registrationId) { print("  AdmCallbacks.onRegistered " + registrationId); }
  public void onRegistrationError(String reason) { print("  AdmCallbacks.onRegistrationError " + reason); }
  public void onUnregistered(String registrationId) { print("  AdmCallbacks.onUnregistered " + registrationId); }
  public void onFcmTokenReceived(String token) { fcmTokens++; print("  FcmCallbacks.onFcmTokenReceived " + token); }
  public void onComplete(boolean success) { print("  MakeAvailableResult.onComplete " + success); }

  /**
   * Sends every line of output to standard out, where the Maven run shows it next to the echoed
   * commands.
   */
  private static void print(Object line) {
    System.out.println(line);
  }

  @Test
  public void run() throws Exception {
    // The device: two cameras, a browser, a speech engine with English, the ADM and Play services
    // stand-ins, an Android id.
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "auto,continuous-video");
    // The front camera offers only a "fixed" focus mode, so the focus commands behave differently
    // on camera 1 than on camera 0.
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "fixed");
    installBrowser();
    ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    PackageInfo adm = new PackageInfo();
    adm.packageName = "com.amazon.device.messaging";
    shadowOf(activity.getPackageManager()).installPackage(adm);
    installPlayServices();
    // Sets the Android id that the helpers command reads back through NativeHelpers.getAndroidID.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

    // Registers this object once, before any command runs, so that ADM registration results from
    // adm-register come back to the callbacks above.
    AdmManager.getInstance().init(this);
    // Reads the whole file named by the example.input system property at once, and runs one
    // command per line in file order.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
      // Blank lines are skipped and not echoed.
      if (line.trim().isEmpty()) {
        continue;
      }
      print("> " + line);
      // The limit of 2 keeps the spaces inside the arguments: "tts en Hello there" gives command
      // "tts" and args "en Hello there". A line with no space gives args "".
      String[] words = line.trim().split(" ", 2);
      String args = words.length > 1 ? words[1] : "";
      // A failing command prints its exception and the loop goes on with the next line, so one bad
      // line does not end the run.
      try {
        run(words[0], args);
      } catch (Exception e) {
        print("  error: " + e);
      }
    }
  }

  private void run(String command, String args) throws Exception {
    // With empty args, split gives one empty word. A command that reads a[1] then throws
    // ArrayIndexOutOfBoundsException, which is caught and printed by the loop.
    String[] a = args.split(" ");
    // Fetched anew for each command. The camera commands end with destroy, so no command leaves a
    // camera open for the next.
    FusionCamAndroid fusionCam = FusionCamAndroid.getInstance("fusioncam");
    switch (command) {
      case "cameras":
        print("  count " + fusionCam.getCameraCount());
        // getCameraCount is called again on each pass of the loop.
        for (int id = 0; id < fusionCam.getCameraCount(); id++) {
          StringBuilder formats = new StringBuilder();
          for (Object format : fusionCam.getVideoFormats(id)) {
            // Formats are read by field name through reflection, as Unity does, so their type
            // never has to be named here.
            formats.append(" ").append(field(format, "width")).append("x").append(field(format, "height"))
                .append("@").append(field(format, "maxFps")).append(" fov ").append(field(format, "horizontalFieldOfView"));
          }
          print("  " + id + ": " + fusionCam.getCameraName(id) + ", front " + fusionCam.isCameraFrontFacing(id)
              + ", orientation " + fusionCam.getRawCameraOrientation(id) + ", focal length "
              + fusionCam.getCameraFocalLength(id) + ", formats" + formats);
        }
        print("  display orientation " + fusionCam.getCurrentDisplayOrientation());
        break;
      // The request is made twice: once before the looper has run, where no request activity has
      // been started yet, and once after, where one is started at once.
      case "camera-permission":
        print("  has " + fusionCam.hasCameraPermission() + ", rationale "
            + fusionCam.shouldShowRequestCameraPermissionRationale());
        fusionCam.requestCameraPermission();
        // peekNextStartedActivityForResult only looks and does not consume, so the request is
        // still there for answerPermissionRequest to answer later.
        print("  requested before attach: waiting " + fusionCam.isWaitingForUserResponse()
            + ", sent " + (shadowOf(activity).peekNextStartedActivityForResult() != null));
        idleAll();
        print("  after attach: sent " + (shadowOf(activity).peekNextStartedActivityForResult() != null));
        // Only the exact argument "grant" grants; any other word denies.
        answerPermissionRequest(args.equals("grant"));
        print("  user answered " + args + ": waiting " + fusionCam.isWaitingForUserResponse()
            + ", has " + fusionCam.hasCameraPermission());
        fusionCam.requestCameraPermission();
        print("  requested after attach: sent " + (shadowOf(activity).peekNextStartedActivityForResult() != null));
        // Answers the second request too, so no started request is left over for the permission
        // command to pick up by mistake.
        answerPermissionRequest(args.equals("grant"));
        break;
      case "capture":
        // Arguments are camera id, format index and red, green, blue. A missing or non-numeric one
        // throws, and the loop prints the error.
        capture(fusionCam, Integer.parseInt(a[0]), Integer.parseInt(a[1]),
            Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        break;
      case "focus":
        print("  selectCamera(0) " + fusionCam.selectCamera(0));
        print("  startAutoFocus " + fusionCam.startAutoFocus());
        // The plug-in's open camera is read from its field, so the shadow can be made to finish
        // the auto-focus.
        Camera camera = (Camera) field(fusionCam, "cam");
        // Plays the device finishing its focus successfully, which should clear the plug-in's
        // in-flight flag printed next.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        print("  focused, auto-focus in flight " + field(fusionCam, "doingAutoFocus"));
        print("  enterContinuousVideoMode " + fusionCam.enterContinuousVideoMode());
        fusionCam.destroy();
        break;
      case "tts":
        TextToSpeechManager tts = TextToSpeechManager.getInstance();
        print("  status " + tts.getTextToSpeechStatus());
        tts.initialiseTextToSpeech(a[0]);
        print("  initialising: status " + tts.getTextToSpeechStatus());
        // The shadow of the engine the plug-in just created, taken as the last TextToSpeech built.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the plug-in's init listener with SUCCESS, as the engine would when ready, so the
        // status can be printed before and after.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        print("  engine ready: status " + tts.getTextToSpeechStatus() + ", language " + engine.getCurrentLanguage());
        // Strips the first word from args: for "en Hello there", a[0] is "en" and text is "Hello
        // there".
        String text = args.substring(a[0].length()).trim();
        // The same text is spoken with false and then true, and the engine's queue mode printed
        // after each shows what the flag changes.
        tts.textToSpeech(text, false);
        print("  queued: engine got \"" + engine.getLastSpokenText() + "\", mode " + engine.getQueueMode());
        tts.textToSpeech(text, true);
        print("  flushed: engine got \"" + engine.getLastSpokenText() + "\", mode " + engine.getQueueMode());
        tts.stopSpeaking();
        print("  stopped " + engine.isStopped());
        break;
      case "notify":
        // The split takes a regular expression, so the bar is escaped. The format is
        // title|text|package, where the package is optional and a missing text throws.
        String[] n = args.split("\\|");
        Intent alarm = new Intent(activity, NotificationAlarmReceiver.class)
            .putExtra("com.selvotra.extras.TITLE", n[0]).putExtra("com.selvotra.extras.TEXT", n[1]);
        if (n.length > 2) {
          alarm.putExtra("com.selvotra.extras.INTENDED_PACKAGE", n[2]);
        }
        // The broadcast goes to NotificationAlarmReceiver. runStartedServices then delivers it and
        // runs any service it starts before the notifications are listed.
        activity.sendBroadcast(alarm);
        runStartedServices();
        // The count covers every notification still posted, including those from earlier commands.
        printNotifications();
        break;
      case "adm-register":
        print("  isSupported " + AdmManager.getInstance().isSupported());
        AdmManager.getInstance().register();
        // Runs the services that register started, so registration finishes and its callback
        // prints before the id is read.
        runStartedServices();
        print("  registration id " + AdmManager.getInstance().getRegistrationId());
        break;
      case "adm-message":
        String[] m = args.split("\\|");
        // Setting the package limits the RECEIVE broadcast to this app's own receiver. The
        // bar-split title and text go in the same extras that notify uses.
        activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
            .setPackage(activity.getPackageName())
            .putExtra("com.selvotra.extras.TITLE", m[0]).putExtra("com.selvotra.extras.TEXT", m[1]));
        runStartedServices();
        printNotifications();
        break;
      case "adm-check":
        // The success line prints only if this call returns without throwing.
        AdmManager.getInstance().checkManifestCorrect();
        print("  manifest is correct");
        break;
      case "fcm":
        print("  isPlayServicesSupported " + FcmManager.getInstance().isPlayServicesSupported());
        FcmManager.getInstance().init(this);
        // Waits at most 50 rounds of 100 ms, about five seconds, for a second token. Each round
        // runs started services, and the sleep gives work on other threads time to progress.
        for (int i = 0; i < 50 && fcmTokens < 2; i++) {
          runStartedServices();
          Thread.sleep(100);
        }
        break;
      case "helpers":
        print("  useObb " + NativeHelpers.useObb());
        // The whole of args is taken as the URL, and the same URL is shared below.
        print("  canOpenURL " + NativeHelpers.canOpenURL(args));
        print("  androidID " + NativeHelpers.getAndroidID());
        print("  abi " + NativeHelpers.getAbi());
        NativeHelpers.shareUrl("Share", "Look at this", args);
        // getNextStartedActivity consumes the chooser intent. The intent it wraps, under
        // EXTRA_INTENT, is the one that carries the share text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        print("  shareUrl started " + chooser.getAction() + " \"" + chooser.getStringExtra(Intent.EXTRA_TITLE)
            + "\" for " + send.getAction() + " " + send.getType() + " \""
            + send.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n") + "\"");
        String path = activity.getFilesDir().getPath();
        print("  free space of " + path + ": " + NativeHelpers.getFreeSpace(path));
        break;
      case "deeplink":
        Uri uri = Uri.parse(args);
        // The link becomes the activity's intent, which is where DeepLinkReceiver's reads below
        // find it.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, uri));
        print("  pending " + DeepLinkReceiver.isEventPending());
        print("  path " + DeepLinkReceiver.getEventUrlPath());
        // Prints one line per query parameter name in the link, each value as the receiver reports
        // it.
        for (String name : uri.getQueryParameterNames()) {
          print("  " + name + " = " + DeepLinkReceiver.getEventUrlQuery(name));
        }
        // After clearEvent, the pending check should report false for the same intent.
        DeepLinkReceiver.clearEvent();
        print("  cleared: pending " + DeepLinkReceiver.isEventPending());
        break;
      case "play-services":
        print("  isGooglePlayServicesAvailable " + GooglePlayServices.isGooglePlayServicesAvailable());
        // With this object as the result, onComplete prints the outcome. idleAll lets any dialog
        // the request raises show first.
        GooglePlayServices.makeGooglePlayServicesAvailable(this);
        idleAll();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
          print("  a dialog is shown; the user cancels it");
          // Cancelling plays the user dismissing the dialog. The idle after it lets the result
          // callback run.
          dialog.cancel();
          idleAll();
        }
        break;
      case "permission":
        PermissionsManager permissions = PermissionsManager.getInstance();
        print("  has " + permissions.hasPermission(a[0]) + ", rationale "
            + permissions.shouldShowPermissionRationale(a[0]));
        // The second request is made while the first still waits for an answer, to show what
        // requestPermission returns then.
        print("  request " + permissions.requestPermission(a[0]));
        print("  second request while waiting " + permissions.requestPermission(a[0]));
        idleAll();
        // Here a[0] is the permission name and a[1] the answer. Only "grant" grants.
        answerPermissionRequest(a[1].equals("grant"));
        print("  user answered " + a[1] + ": waiting " + permissions.isWaitingForUserResponse()
            + ", has " + permissions.hasPermission(a[0]));
        break;
      default:
        print("  unknown command: " + command);
    }
  }

  /**
   * Checks the camera id against the count before any camera is selected. A bad format index
   * throws when the formats array is indexed, and the loop reports it.
   */
  private void capture(FusionCamAndroid fusionCam, int id, int format, int r, int g, int b) throws Exception {
    if (id < 0 || id >= fusionCam.getCameraCount()) {
      print("  no camera " + id);
      return;
    }
    print("  selectCamera " + fusionCam.selectCamera(id));
    fusionCam.setVideoFormat(format);
    Object videoFormat = fusionCam.getVideoFormats(id)[format];
    int width = (Integer) field(videoFormat, "width");
    int height = (Integer) field(videoFormat, "height");
    print("  setVideoFormat " + width + "x" + height + ", startCapture " + fusionCam.startCapture());
    // Taken after startCapture, when the plug-in has opened the camera and added its callback
    // buffer.
    ShadowCamera device = shadowOf((Camera) field(fusionCam, "cam"));

    // The camera writes an NV21 frame of one colour (BT.601 video range) into the buffer the
    // plug-in handed it.
    byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
    // The first buffer the plug-in added. It must hold at least width*height*3/2 bytes for the
    // fill below.
    byte[] buffer = device.getAddedCallbackBuffers().get(0);
    // The Y plane takes the first width*height bytes, one per pixel.
    Arrays.fill(buffer, 0, width * height, y);
    // The chroma plane is half the size of the Y plane, with V before U in each pair. For 320x240,
    // bytes 76800 to 115199 hold 19200 V,U pairs, one per 2x2 block.
    for (int i = width * height; i < width * height * 3 / 2; i += 2) {
      buffer[i] = v;
      buffer[i + 1] = u;
    }
    // Taken just before the frame is delivered, so it can be compared with the frame timestamp
    // printed below.
    long queued = System.currentTimeMillis();
    device.invokePreviewCallback(buffer);

    print("  frames " + fusionCam.getAvailableFrameCount());
    // The YUV copy sits at this address in the same NV21 layout, so its first chroma pair starts
    // width*height bytes in.
    long yuv = fusionCam.getOldestFrameYUV(width, height);
    print("  YUV at address: Y " + hex(read(yuv, 1)) + ", V U " + hex(read(yuv + width * height, 2)));
    // The first pixel of the RGBA copy, four bytes. For pure red in, it is expected to come out as
    // ff 00 00 ff.
    print("  RGBA at address: " + hex(read(fusionCam.getOldestFrameRGBA(width, height), 4)));
    print("  timestamp " + fusionCam.getOldestFrameTimestamp() + " (queued at " + queued + ")");
    // Asking for a size other than the capture size shows what the plug-in returns instead of an
    // address.
    print("  wrong size gives " + fusionCam.getOldestFrameRGBA(width + 1, height));
    // Discarding should hand the buffer back to the camera. The check after it compares the second
    // added buffer with the same array.
    fusionCam.discardOldestFrame();
    print("  discarded: frames " + fusionCam.getAvailableFrameCount() + ", buffer handed back "
        + (device.getAddedCallbackBuffers().get(1) == buffer));
    fusionCam.stopCapture();
    fusionCam.destroy();
    print("  stopped and destroyed: camera released " + device.isReleased());
  }

  /**
   * b & 0xff keeps the sign from being extended: byte 240, stored as -16, prints as f0 and not
   * ffffff f0.
   */
  private static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      result.append(String.format("%02x ", b & 0xff));
    }
    return result.toString().trim();
  }

  /**
   * Lists each posted notification's title and text as the shadow notification manager holds them.
   */
  private void printNotifications() {
    ShadowNotificationManager notifications =
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    print("  notifications now posted " + notifications.size());
    for (Notification notification : notifications.getAllNotifications()) {
      print("  " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
    }
  }
}
