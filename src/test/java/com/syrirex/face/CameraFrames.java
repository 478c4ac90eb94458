package com.syrirex.face;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.syrirex.face.camera.CameraManager;

import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The device's front camera for tests and AppHost: frames of a face, made as the face rule in stubs/face reads them. */
public final class CameraFrames {

	/** Registers a front camera with ShadowCamera, as a device has one. */
	public static void addFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Answers the app's pending preview callback, if any, with a face in front (pose 0), making motion
	 * pose (1..6 = left, right, up, down, mouth open, eyes closed), or no face (any other pose). */
	public static void pose(int pose) throws Exception {
		frame(pose >= 0 && pose <= 6 ? 190 : 0, pose == 1 ? -60 : pose == 2 ? 60 : 0, pose == 3 ? -45 : pose == 4 ? 45 : 0, pose != 6, pose == 5);
	}

	/** Answers the app's pending preview callback, if any, with one 640x480 NV21 frame that shows upright,
	 * turned by the orientation the camera reports now (ShadowCamera keeps the last display orientation
	 * there), as 480x640: dark ground (10), a 200x240 face of brightness face (none at 0) centred at
	 * (240 + dx, 260 + dy) with dark eyes and mouth. */
	public static void frame(int face, int dx, int dy, boolean eyes, boolean mouth) throws Exception {
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = CameraManager.get() == null ? null : (Camera) field.get(CameraManager.get());
		if (camera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(CameraManager.get().getCameraId(), info);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 640; y++) {
			for (int x = 0; x < 480; x++) {
				float fx = (x - (140 + dx)) / 200f, fy = (y - (140 + dy)) / 240f;
				int v = 10;
				if (face > 0 && fx >= 0 && fx < 1 && fy >= 0 && fy < 1) {
					boolean eye = eyes && fy >= 0.32f && fy < 0.38f && (fx >= 0.2f && fx < 0.4f || fx >= 0.6f && fx < 0.8f);
					boolean lips = mouth && fy >= 0.7f && fy < 0.8f && fx >= 0.38f && fx < 0.62f;
					v = eye || lips ? 10 : face;
				}
				// where the frame holds upright (x, y) when turned clockwise by 90 or 270 (BitmapUtils.rawByteArray2Y)
				nv21[info.orientation == 90 ? (479 - x) * 640 + y : x * 640 + 639 - y] = (byte) v;
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}
}
