package com.syrirex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sdk.core.R;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.face.camera.CameraManager;
import com.syrirex.face.camera.CaptureActivityHandler;
import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Capture and its rules, with frames from the camera shadow (face rule: stubs/face). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecognizeActivityTest {

	private ActivityController<RecognizeActivity> controller;
	private RecognizeActivity activity;
	private Integer value;
	private String data;

	@Before
	public void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 90; // read back as 270 (the usual front camera) through SDK 35's Camera.getCameraInfo
		ShadowCamera.addCameraInfo(0, info);
		AEFacePack.getInstance().AEYE_SetListener(new AEFaceInterface() {
			public void onStart(int v, String d) {}
			public void onPrompt(int v, String d) {}
			public void onProcess(int v, String d) {}
			public void onFinish(int v, String d) {
				assertNull("reported once", value);
				value = v;
				data = d;
			}
		});
		Bundle bundle = new Bundle();
		bundle.putInt("FetchImageNum", 2);
		bundle.putInt("ContinueSuccessDetectNum", 3);
		AEFacePack.getInstance().AEYE_SetParameter(bundle);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ShadowCamera.clearCameraInfo();
	}

	private void start() {
		controller = Robolectric.buildActivity(RecognizeActivity.class).setup();
		activity = controller.get();
		SurfaceView view = activity.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		idle();
	}

	private static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One 640x480 NV21 frame of a front camera turned 270 degrees: upright 480x640, dark ground (10),
	 * a 200x240 face of brightness face (none at 0) centred at (240 + dx, 260 + dy) with dark eyes and mouth. */
	private void frame(int face, int dx, int dy, boolean eyes, boolean mouth) throws Exception {
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(CameraManager.get());
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int sy = 0; sy < 480; sy++) {
			for (int sx = 0; sx < 640; sx++) {
				float fx = (sy - (140 + dx)) / 200f, fy = (639 - sx - (140 + dy)) / 240f;
				int v = 10;
				if (face > 0 && fx >= 0 && fx < 1 && fy >= 0 && fy < 1) {
					boolean eye = eyes && fy >= 0.32f && fy < 0.38f && (fx >= 0.2f && fx < 0.4f || fx >= 0.6f && fx < 0.8f);
					boolean lips = mouth && fy >= 0.7f && fy < 0.8f && fx >= 0.38f && fx < 0.62f;
					v = eye || lips ? 10 : face;
				}
				nv21[sy * 640 + sx] = (byte) v;
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		idle();
	}

	@Test
	public void captureWithMotionsReportsPictures() throws Exception {
		start();
		for (int i = 0; i < 3; i++) {
			frame(190, 0, 0, true, false);
		}
		CaptureActivityHandler handler = (CaptureActivityHandler) activity.getHandler();
		for (int i = 0; i < 10 && value == null; i++) {
			int pose = handler.getCurPos();
			shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); // DecodeHandler pauses liveness after each pose switch
			frame(190, 0, 0, true, false);
			frame(190, pose == 1 ? -60 : pose == 2 ? 60 : 0, pose == 3 ? -45 : pose == 4 ? 45 : 0, pose != 6, pose == 5);
		}
		assertEquals(Integer.valueOf(0), value);
		JSONObject json = JSONObject.parseObject(data);
		Bitmap image = BitmapUtils.convertStringToBitmap(json.getJSONObject("images").getString("0"));
		assertEquals(480, image.getWidth());
		assertEquals(640, image.getHeight());
		assertNotNull(AEFaceTools.getInstance().AEYE_FaceDetect(AEFaceTools.getInstance().AEYE_CutPic(image, 240, 240)));
		Bitmap face = BitmapUtils.AEYE_Base64Decode(json.getJSONObject("http").getString("0"));
		assertEquals(280, face.getWidth());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backCancelsWithMinus9() {
		start();
		activity.findViewById(R.id.ivReturn).performClick();
		assertEquals(Integer.valueOf(-9), value);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void motionNotMadeInTimeGivesMinus4() throws Exception {
		start();
		frame(190, 0, 0, true, false);
		shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
		assertNull(value);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(Integer.valueOf(-4), value);
	}

	@Test
	public void cameraThatDoesNotOpenGivesMinus10() {
		ShadowCamera.clearCameraInfo();
		start();
		assertEquals(Integer.valueOf(-10), value);
		assertEquals(activity.getString(R.string.aeye_camera_error), hint(R.id.tvCheckHint));
	}

	@Test
	public void framesWithoutFaceShowNoFaceHint() throws Exception {
		start();
		frame(190, 0, 0, true, false);
		frame(0, 0, 0, false, false);
		assertEquals(activity.getString(R.string.aeye_camera_notice), hint(R.id.tvCheckHint));
		frame(0, 0, 0, false, false);
		assertEquals(activity.getString(R.string.aeye_face_no_detected), hint(R.id.tvCheckHint));
		assertNull(value);
	}

	@Test
	public void qualityHintsTellDimAndOffCentreFaces() throws Exception {
		start();
		frame(190, 0, 0, true, false);
		frame(65, 0, 0, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_dim), hint(R.id.tvEnvHint));
		frame(190, 0, 100, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_out), hint(R.id.tvEnvHint));
		frame(190, 0, 0, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_pass), hint(R.id.tvEnvHint));
	}

	private String hint(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
