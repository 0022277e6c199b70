/*
 * Runs as a headless Fragment added to the Unity activity and wraps the legacy
 * android.hardware.Camera API, so Unity and native code can list cameras, pick a camera and a
 * preview size, and pull NV21 preview frames either raw or converted to RGBA with RenderScript.
 * Callers go through getInstance, then selectCamera, setVideoFormat and startCapture, then loop
 * over getAvailableFrameCount, the getOldestFrame methods and discardOldestFrame, and finish with
 * stopCapture. The camera's preview callback fills the pendingFrames queue, and it can only fill
 * buffers handed to it through addCallbackBuffer. Each frame given to the caller is pinned through
 * the native pinArray and unpinned on discard or stop. A camera permission request made before the
 * fragment is attached is held back until onAttach.
 */
package com.selvotra.fusioncam;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.List;

public class FusionCamAndroid extends Fragment {

	public static final String TAG = "SelvoTra-FusionCam";
	private static final String FRAGMENT_TAG = "com.selvotra.fusioncam.FusionCamAndroid";
	/**
	 * Singleton set both here and by the constructor, so a fragment the framework recreates also
	 * becomes the instance.
	 */
	private static FusionCamAndroid instance = null;
	private static boolean nativeLibraryLoaded = false;

	/**
	 * The commit is asynchronous, so the returned fragment may not be attached yet, which is why
	 * requestCameraPermission checks isAdded. The native library loads once per process, so on
	 * later calls the argument is ignored. It is loaded even when creating the fragment failed and
	 * null is returned.
	 */
	public static FusionCamAndroid getInstance(String nativeLibrary) {
		if (instance == null) {

			try {
				instance = new FusionCamAndroid();
				FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
				FragmentTransaction fragmentTransaction =
						fm.beginTransaction();
				fragmentTransaction.add(instance, FRAGMENT_TAG);
				fragmentTransaction.commit();
			} catch (Throwable t) {
				Log.e(TAG, "Cannot get FusionCamAndroid fragment", t);
				// The constructor has already stored the new object in instance, so it is cleared
				// here and the next call tries again.
				instance = null;
			}

		}

		if (!nativeLibraryLoaded) {
			System.loadLibrary(nativeLibrary);
			nativeLibraryLoaded = true;
		}

		return instance;
	}

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Registering here keeps getInstance pointing at the live copy.
     */
    public FusionCamAndroid() {
		instance = this;
        Log.d(TAG, "Initialising SelvoTra-FusionCam");
    }

	/**
	 * Describes one supported preview size. getVideoFormats always fills maxFps with 30 and gives
	 * every entry the camera's single horizontal view angle.
	 */
	private class NativeVideoFormat {
		public final int width;
		public final int height;
		public final int maxFps;
		public final float horizontalFieldOfView;

		public NativeVideoFormat(int width, int height, int maxFps, float horizontalFieldOfView) {
			this.width = width;
			this.height = height;
			this.maxFps = maxFps;
			this.horizontalFieldOfView = horizontalFieldOfView;
		}
	}

	/**
	 * -1 means no camera is open. selectCamera and destroy keep this value in step with cam.
	 */
	private int activeCameraId = -1;
	private Camera cam = null;

    private NativeVideoFormat selectedNativeVideoFormat;
	/**
	 * Index into the array returned by getVideoFormats for the active camera.
	 */
	private int selectedNativeVideoFormatId = -1;
    private SurfaceTexture previewTexture;

	/**
	 * FIFO queue with the oldest frame at index 0. The preview callback appends to it,
	 * discardOldestFrame removes from it and stopCapture clears it.
	 */
	private List<PendingFrame> pendingFrames = new LinkedList<PendingFrame>();
	/**
	 * Number of callback buffers handed to the camera, and therefore the most frames that can be
	 * queued at once.
	 */
	private static final int MAX_PENDING_FRAMES = 1;
	private boolean waitingForUserResponse;
	/**
	 * Set when a permission request arrives before attach; onAttach sends the request and clears
	 * the flag.
	 */
	private boolean wantRequestCameraPermission;

    private class PendingFrame {
        byte[] yuvData;
        long timestamp;

        PendingFrame(byte[] yuvData)
        {
            this.yuvData = yuvData;
            // Wall-clock milliseconds taken when the callback ran, not a sensor capture time.
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * These four RenderScript objects are created by startCapture and destroyed by stopCapture.
     * yuvIn is a flat byte buffer the size of one callback buffer, and rgbaOut is width by height
     * RGBA_8888.
     */
    private RenderScript yuvConvertScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private Allocation yuvIn;
    private Allocation rgbaOut;

	// For tracking the last frame handed to anyone in each format
    private byte[] cachedLastFrameRGBA;
    /**
     * Address returned by pinArray. Zero means nothing is pinned, and a nonzero value tells
     * discardOldestFrame and stopCapture to release it.
     */
    private long cachedLastFrameRGBAAddress;
    private byte[] cachedLastFrameYUV;
    private long cachedLastFrameYUVAddress;

	/**
	 * True while a one-shot auto-focus started by startAutoFocus is in flight; the focus callback
	 * clears it.
	 */
	private boolean doingAutoFocus;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// requestPermissions needs an attached fragment, so a request deferred by
		// requestCameraPermission is sent here.
		if (wantRequestCameraPermission) {
			requestCameraPermissionInner();
			wantRequestCameraPermission = false;
		}
	}

	public boolean hasCameraPermission() {
		// Before API 23 permissions are granted at install time, so the answer is simply true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldShowRequestCameraPermissionRationale() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
		return false;
	}

	private static final int REQUEST_CAMERA_PERMISSION = 4001;

	public void requestCameraPermissionInner() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		else
			waitingForUserResponse = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the camera request code is handled. An empty result array, as when the dialog is
		// cancelled, counts as a denial. Either outcome clears the waiting flag, and the result is
		// not stored, so callers check hasCameraPermission again.
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION: {
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Log.w(TAG, "User denied camera permission");
				} else {
					Log.d(TAG, "User granted camera permission");
				}
				waitingForUserResponse = false;
				return;
			}
		}
	}

	public void requestCameraPermission() {
		// The flag is set before sending so a caller polling isWaitingForUserResponse sees the
		// wait right away.
		waitingForUserResponse = true;
		if (!isAdded() || getActivity() == null) {
			wantRequestCameraPermission = true;
		} else {
			requestCameraPermissionInner();
		}
	}

	public boolean isWaitingForUserResponse() {
		return waitingForUserResponse;
	}

	public void destroy() {
		if (cam != null) {
			cam.release();
			cam = null;
			activeCameraId = -1;
		}
	}

	public void refreshCameras() {
		// no-op
	}

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Builds a label from the id and the facing. For example, id 1 facing the front gives
     * "Secondary (Front)", and any id other than 0 counts as Secondary.
     */
    public String getCameraName(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        String result = "";
        if (cameraId == 0) {
            result += "Primary";
        } else {
            result += "Secondary";
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result += " (Front)";
        } else {
            result += " (Back)";
        }

        return result;
    }

	public boolean isCameraFrontFacing(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/* @return null if we couldn't open the camera, otherwise the parameters */
	@Nullable
	private Camera.Parameters getCameraParameters(int cameraId) {
		Camera cameraToQuery;
		Camera.Parameters result = null;

		// The active camera is reused because this process already holds it and Camera.open would
		// fail on it. Any other camera is opened only for the query and released below.
		if (activeCameraId == cameraId)
			cameraToQuery = cam;
		else {
			try {
				cameraToQuery = Camera.open(cameraId);
			} catch (Exception ex) {
				Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera: " + ex.getMessage(), ex);
				return null;
			}
		}
		if (cameraToQuery == null) {
			Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera (" + cameraId + ")");
			return null;
		}

		try {
			result = cameraToQuery.getParameters();
		} catch (Exception ex) {
			Log.d(TAG, "Warning: getCameraParameters caught exception getting parameters: " + ex.getMessage(), ex);
		}

		// Only release cameras opened just for this query
		if (activeCameraId != cameraId)
			cameraToQuery.release();

		return result;
	}

    public float getCameraFocalLength(int cameraId) {
        Camera.Parameters params = getCameraParameters(cameraId);
		// Returns 0 when the parameters could not be read.
		return params != null ? params.getFocalLength() : 0.0f;
    }

	public int getRawCameraOrientation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result = info.orientation;
		// Mirrors the angle for front cameras, so 270 becomes 90. A front value of 0 gives 360,
		// not 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			result = 360 - result;

		return result;
	}

	public int getCurrentDisplayOrientation() {
		// rotation     : angle in degrees
		// 0            : 0
		// 1            : 90
		// 2            : 180
		// 3            : 270
	    WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Returns one entry per supported preview size, in the order the device reports them. Array
	 * positions are the ids setVideoFormat takes. Returns an empty array when the camera can't be
	 * queried.
	 */
	public NativeVideoFormat[] getVideoFormats(int cameraId) {
        // This doesn't deal with 60 Hz FRC, and doesn't deal with VFR, but it's better than nothing

        Camera.Parameters params = getCameraParameters(cameraId);
		if (params != null) {

			float horizontalFOV = params.getHorizontalViewAngle();

			List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
			NativeVideoFormat[] result = new NativeVideoFormat[supportedPreviewSizes.size()];

			for (int i = 0; i < result.length; i++) {
				Camera.Size previewSize = supportedPreviewSizes.get(i);
				result[i] = new NativeVideoFormat(previewSize.width, previewSize.height,
						30, horizontalFOV);
			}

			return result;
		} else {
			return new NativeVideoFormat[0];
		}

    }

    public boolean selectCamera(int cameraId) {

		if (activeCameraId != -1)
			cam.release();
        // Cleared before opening so that a failed open leaves no camera marked active.
        activeCameraId = -1;

		try {
			cam = Camera.open(cameraId);
		}
		catch (Exception ex) {
			Log.d(TAG, "Warning: selectCamera couldn't open requested camera: " + ex.getMessage(), ex);
			return false;
		}

		if (cam == null) {
            Log.d(TAG, "Warning: selectCamera couldn't open requested camera (" + activeCameraId + ")");
            return false;
		}

        activeCameraId = cameraId;  // All okay, it's safe to progress

		return true;
    }

    /**
     * Requires selectCamera first. It re-queries the active camera's formats and picks one by
     * index, then sizes the RGBA buffer at four bytes a pixel, for example 640x480 gives 1,228,800
     * bytes.
     */
    public void setVideoFormat(int id) {
        selectedNativeVideoFormatId = id;
		selectedNativeVideoFormat = getVideoFormats(activeCameraId)[selectedNativeVideoFormatId];
		cachedLastFrameRGBA = new byte[selectedNativeVideoFormat.width * selectedNativeVideoFormat.height * 4];
    }

	public boolean startAutoFocus() {
		if (cam == null) {
			Log.w(TAG, "Can't auto-focus when we don't have a camera");
			return false;
		}

		Camera.Parameters existingParameters = getCameraParameters(activeCameraId);
		if (existingParameters == null) {
			return false;
		}

		// If we're not in auto-focus mode, we have to get into auto-focus mode
		if (!existingParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			if (!existingParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				Log.w(TAG, "Auto-focus mode not supported");
				return false;
			}

			existingParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			cam.setParameters(existingParameters);
			Log.d(TAG, "Entering auto-focus mode");
		}

		// Start a one-shot auto-focus
		doingAutoFocus = true;
		Log.d(TAG, "Starting auto-focus");
		cam.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (!success) {
					Log.w(TAG, "Auto-focus failed");
				} else {
					Log.d(TAG, "Auto-focus succeeded");
				}
				doingAutoFocus = false;
			}
		});
		return true;
	}

	public boolean enterContinuousVideoMode() {
		// Returns true if the camera is already in continuous-video focus or could be switched to
		// it. Returns false if the mode is unsupported or the parameters can't be read.
		Camera.Parameters existingParameters = getCameraParameters(activeCameraId);
		if (existingParameters == null) {
			return false;
		}

		if (!existingParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			if (!existingParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				Log.w(TAG, "Continuous video mode not supported");
				return false;
			}

			existingParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			Log.d(TAG, "Entered continuous video mode");
			cam.setParameters(existingParameters);
		}

		return true;
	}

    /**
     * Requires selectCamera and setVideoFormat first. Focus, white balance and stabilisation are
     * set only where the device supports them. The size and NV21 checks run before setParameters,
     * so a refused format leaves the camera's settings untouched.
     */
    public boolean startCapture() {

		Camera.Parameters parameters;

		try {
			parameters = cam.getParameters();
		} catch (Exception e) {
			return false;
		}

		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

		if (parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

		if (parameters.isVideoStabilizationSupported())
			parameters.setVideoStabilization(true);

        // Camera.Size compares width and height for equality, so a new instance works with
        // contains.
        Camera.Size size = cam.new Size(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
        if (!parameters.getSupportedPreviewSizes().contains(size)) {
            Log.e(TAG, "startCapture failed because preview size not supported by device!");
            return false;
        }
        parameters.setPreviewSize(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
        parameters.setPictureSize(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
		// Raw parameter string in the form "WxH", for example "1280x720".
		parameters.set("video-size", selectedNativeVideoFormat.width + "x" + selectedNativeVideoFormat.height);

        if (!parameters.getSupportedPreviewFormats().contains(ImageFormat.NV21)) {
            Log.e(TAG, "startCapture failed because NV21 format not supported by device!");
            return false;
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

		parameters.setRecordingHint(true);

        cam.setParameters(parameters);

		try {
			// The legacy camera needs a preview target before startPreview. An unattached
			// SurfaceTexture provides one without drawing anything on screen.
			previewTexture = new SurfaceTexture(0);
			cam.setPreviewTexture(previewTexture);
		} catch (Exception e) {
			Log.e(TAG, "startCapture failed to attach a surface texture for camera preview", e);
			return false;
		}

		// NV21 reports 12 bits per pixel, and ceil(12 / 8.0) is 2. So 640x480 gets 614,400 bytes,
		// more than the 460,800 an NV21 frame fills.
		int bytesInBuffer = selectedNativeVideoFormat.width * selectedNativeVideoFormat.height
				* (int) Math.ceil(ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0f);

		for (int i = 0; i < MAX_PENDING_FRAMES; i++) {
            cam.addCallbackBuffer(new byte[bytesInBuffer]);
        }

        cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] bytes, Camera camera) {
				if (bytes == null) {
					Log.e(TAG, "setPreviewCallbackWithBuffer: bytes null, callback buffer probably incorrectly sized");
					return;
				}

                // The camera's own buffer is queued, not a copy. The camera can't reuse it until
                // discardOldestFrame hands it back, so with one buffer it has nowhere to write new
                // frames until then.
                pendingFrames.add(new PendingFrame(bytes));
            }
        });

        cam.startPreview();

        // yuvIn covers the whole callback buffer so copyFromUnchecked can copy a frame buffer in
        // one call.
        yuvConvertScript = RenderScript.create(UnityPlayer.currentActivity);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(yuvConvertScript, Element.U8_4(yuvConvertScript));

		Type.Builder yuvInputBuilder = new Type.Builder(yuvConvertScript, Element.U8(yuvConvertScript)).setX(bytesInBuffer);
		yuvIn = Allocation.createTyped(yuvConvertScript, yuvInputBuilder.create(), Allocation.USAGE_SCRIPT);
        yuvToRgbIntrinsic.setInput(yuvIn);

		Type.Builder rgbaOutputBuilder = new Type.Builder(yuvConvertScript, Element.RGBA_8888(yuvConvertScript))
				.setX(selectedNativeVideoFormat.width).setY(selectedNativeVideoFormat.height);
		rgbaOut = Allocation.createTyped(yuvConvertScript, rgbaOutputBuilder.create(), Allocation.USAGE_SCRIPT);

        return true;
    }

    /**
     * Callers must see a count above zero before using the getOldestFrame methods, which read
     * index 0 without checking.
     */
    public int getAvailableFrameCount() {
        return pendingFrames.size();
    }

    public void discardOldestFrame() {
        // LinkedList.remove(0) throws on an empty queue.
        byte[] removedFrame = pendingFrames.remove(0).yuvData;

        // Unpin the frames that Unity/C# has looked at
        if (cachedLastFrameRGBAAddress != 0) {
            releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
            cachedLastFrameRGBAAddress = 0;
        }
        if (cachedLastFrameYUVAddress != 0) {
            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
            cachedLastFrameYUVAddress = 0;
        }

		// Hand the buffer back to the camera for reuse
		cam.addCallbackBuffer(removedFrame);
    }

    /**
     * Returns 0 when the size doesn't match setVideoFormat. Otherwise it converts the oldest frame
     * into the shared RGBA array and pins it. The address stays valid until discardOldestFrame or
     * stopCapture.
     */
    public long getOldestFrameRGBA(int expectedWidth, int expectedHeight) {
		if (expectedWidth != selectedNativeVideoFormat.width || expectedHeight != selectedNativeVideoFormat.height) {
			Log.d(TAG, "Warning: getOldestFrameRGBA expected frame size did not match that configured with setVideoFormat");
			return 0;
		}
		yuvIn.copyFromUnchecked(pendingFrames.get(0).yuvData);
		yuvToRgbIntrinsic.forEach(rgbaOut);
		rgbaOut.copyTo(cachedLastFrameRGBA);
		cachedLastFrameRGBAAddress = pinArray(cachedLastFrameRGBA);
		return cachedLastFrameRGBAAddress;
    }

    public long getOldestFrameYUV(int expectedWidth, int expectedHeight) {
        // NB: 12 bits per pixel!
		if (expectedWidth != selectedNativeVideoFormat.width || expectedHeight != selectedNativeVideoFormat.height) {
			Log.d(TAG, "Warning: getOldestFrameYUV expected frame size did not match that configured with setVideoFormat");
			return 0;
		}
        // No conversion is done here: the camera's buffer itself is pinned and handed out. Its
        // length is the callback buffer size, and only the first width*height*3/2 bytes hold the
        // frame.
        cachedLastFrameYUV = pendingFrames.get(0).yuvData;
        cachedLastFrameYUVAddress = pinArray(cachedLastFrameYUV);
        return cachedLastFrameYUVAddress;
    }

    public long getOldestFrameTimestamp() {
        // Milliseconds since the epoch, recorded when the frame was queued. The queue must not be
        // empty.
        return pendingFrames.get(0).timestamp;
    }

    public void stopCapture() {

		try {
			cam.stopPreview();
			cam.setPreviewCallback(null);
            cam.setPreviewTexture(null);
            previewTexture.release();
            previewTexture = null;
            yuvIn.destroy();
            rgbaOut.destroy();
            yuvToRgbIntrinsic.destroy();
            yuvConvertScript.destroy();
		} catch (Exception ex) {
			Log.d(TAG, "Failed to remove preview from camera: " + ex.getMessage(), ex);
		}

		// Queued buffers are dropped rather than returned to the camera. The next startCapture
		// hands the camera new ones.
		pendingFrames.clear();

        // Unpin the frames that Unity/C# has looked at
        if (cachedLastFrameRGBAAddress != 0) {
            releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
            cachedLastFrameRGBAAddress = 0;
        }
        // With the RGBA array gone, setVideoFormat must run again before RGBA frames can be
        // fetched after a restart.
        cachedLastFrameRGBA = null;
        if (cachedLastFrameYUVAddress != 0) {
            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
            cachedLastFrameYUVAddress = 0;
        }
        cachedLastFrameYUV = null;
    }

    /**
     * Implemented in the library loaded by getInstance. The returned value goes to Unity as the
     * frame pointer and must come back to releaseArray with the same array.
     */
    private static native long pinArray(byte[] arr);
    private static native void releaseArray(byte[] arr, long address);
}
