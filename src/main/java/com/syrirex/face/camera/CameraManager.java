/*
 * Wraps the legacy android.hardware.Camera as a process-wide singleton: init creates it once from
 * a context, and get returns it, or null before init. openDriver picks the camera, binds it to the
 * surface, and sets the preview size, NV21 format and display orientation. startPreview must
 * follow openDriver before any frame or focus request does anything. requestPreviewFrame and
 * requestAutoFocus each arm a one-shot callback that posts one message to the given Handler, so
 * callers re-request for every frame or focus cycle. stopPreview and closeDriver drop any pending
 * handlers.
 */
package com.syrirex.face.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 摄像头: 选择(优先前置), 打开关闭, 预览, 单帧回调到 Handler, 自动对焦
 */
public final class CameraManager {

	/**
	 * Delay between a focus finishing and its message being posted, so a caller that re-requests
	 * on that message refocuses about every 1.5 s.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	/**
	 * -1 means not chosen yet; once openDriver picks an id, later opens reuse it.
	 */
	private int cameraId = -1;
	private int previewWidth;
	private int previewHeight;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/**
	 * One-shot: the handler is cleared before posting, so one request gives at most one message,
	 * with arg1/arg2 the preview size read at open and obj the NV21 frame bytes.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler = previewHandler;
			if (handler != null) {
				previewHandler = null;
				handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	};

	/**
	 * Posts whether focus succeeded or not, then clears the handler so a callback with no new
	 * request posts nothing.
	 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				autoFocusHandler.sendEmptyMessageDelayed(autoFocusMessage, AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	/**
	 * Only the first call's context is kept; later calls do nothing.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Does nothing if a camera is already open; throws IOException when the device has no camera
	 * or open returns null.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			return;
		}
		int number = Camera.getNumberOfCameras();
		if (number == 0) {
			throw new IOException("no camera");
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// On the first open only, takes the first front-facing camera, falling back to index 0.
		if (cameraId < 0) {
			cameraId = 0;
			for (int i = 0; i < number; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
		}
		camera = Camera.open(cameraId);
		if (camera == null) {
			throw new IOException("camera " + cameraId);
		}
		camera.setPreviewDisplay(holder);
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null && !sizes.isEmpty()) {
			Camera.Size best = sizes.get(0);
			for (Camera.Size size : sizes) {
				// Chooses by area distance to 640x480 (307200): 800x600 (diff 172800) beats
				// 1280x720 (diff 614400), and on a tie the earlier size stays.
				if (Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
					best = size;
				}
			}
			parameters.setPreviewSize(best.width, best.height);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		// Reads back the size the driver applied, which is the size that frame messages report.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;

		Camera.getCameraInfo(cameraId, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
				: rotation == Surface.ROTATION_270 ? 270 : 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Mirrors for the front camera: orientation 270 with display rotation 90 gives
			// (270+90)%360 = 0, then (360-0)%360 = 0; the outer modulo turns 360 into 0.
			camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		} else {
			// Back camera, for example orientation 90 with display rotation 0 gives 90.
			camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		}
	}

	/**
	 * Stops the preview first so pending requests are cleared before release; cameraId is kept, so
	 * reopening uses the same camera.
	 */
	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	/**
	 * Clears the one-shot callback and cancels focus before stopping, and nulls both handlers so
	 * no message arrives after the stop.
	 */
	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.cancelAutoFocus();
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/** 下一帧以 message(what, 宽, 高, NV21 数据) 发给 handler */
	public void requestPreviewFrame(Handler handler, int message) {
		// Ignored unless the preview is running, in which case the handler never gets a frame.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** 对焦结束后隔一会儿把 message 发给 handler */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				autoFocusHandler = null;	// 不支持对焦的摄像头
			}
		}
	}
}
