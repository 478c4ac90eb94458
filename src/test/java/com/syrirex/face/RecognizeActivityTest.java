/*
 * Drives RecognizeActivity under Robolectric with synthetic preview frames from CameraFrames, and
 * checks the result it reports through the listener registered with AEFacePack. setUp registers a
 * front camera and a listener that records the single finish value and data, and tearDown destroys
 * any screen still open and removes that camera. start() creates the screen or reuses a controller
 * a test built with its own intent, hands it its surface, and runs every looper until idle. Each
 * frame helper call is followed by the same idle, so a hint or result can be asserted right after
 * it.
 */
package com.syrirex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sdk.core.R;
import com.solvodex.backend.BackendServer;
import com.solvodex.security.MyApplication;
import com.solvodex.security.service.RecognizeService;
import com.solvodex.security.ui.activity.RecognitionResultActivity;
import com.syrirex.android.facerecog.config.IDConstants;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.face.camera.CaptureActivityHandler;
import com.syrirex.face.view.RecognizeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Capture and its rules, with frames from the camera shadow (face rule: stubs/face). */
@RunWith(RobolectricTestRunner.class)
public class RecognizeActivityTest {

	private ActivityController<RecognizeActivity> controller;
	private RecognizeActivity activity;
	/**
	 * Stays null until the capture reports its finish, and the listener fails on a second report.
	 */
	private Integer value;
	private String data;

	@Before
	public void setUp() {
		CameraFrames.addFrontCamera();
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

	/** Starts the capture screen (unless started already) and gives it its surface. */
	private void start() {
		// A test that needs a launch intent builds the controller first, and start() then only
		// completes the surface setup on it.
		if (controller == null) {
			controller = Robolectric.buildActivity(RecognizeActivity.class).setup();
		}
		activity = controller.get();
		SurfaceView view = activity.findViewById(R.id.preview_view);
		// Each registered callback gets surfaceCreated by hand, as a real surface would give it,
		// so the screen can start its camera preview.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		idle();
	}

	private static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		// The main looper is idled once more, since work run on the other loopers may have posted
		// back to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A frame (CameraFrames.frame) to the app, then idle. */
	private void frame(int face, int dx, int dy, boolean eyes, boolean mouth) throws Exception {
		CameraFrames.frame(face, dx, dy, eyes, mouth);
		idle();
	}

	/** Frames of a face that makes each motion asked until the capture ends (at most 10 motions). */
	private void makeMotions() throws Exception {
		// Three frames of a face seen from the front come before any motion is asked for.
		for (int i = 0; i < 3; i++) {
			frame(190, 0, 0, true, false);
		}
		CaptureActivityHandler handler = (CaptureActivityHandler) activity.getHandler();
		// The limit of 10 ends the loop if the capture never finishes, rather than hanging the
		// test.
		for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
			// The pose is read before the pause, so the frames answer the motion that was asked
			// for at this step.
			int pose = handler.getCurPos();
			shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); // DecodeHandler pauses liveness after each pose switch
			frame(190, 0, 0, true, false);
			// A neutral frame first, then the asked pose, so each motion is seen as a change from
			// the front view.
			CameraFrames.pose(pose);
			idle();
		}
	}

	@Test
	public void captureThroughRecognizeServiceOpensResultWithPictures() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		RecognizeService service = Robolectric.buildService(RecognizeService.class).create().get();
		// The app binding to RecognizeService gets this service's binder, so getmService() returns
		// the real service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecognizeService.class), service.onBind(new Intent()));
		app.sendBroadcast(new Intent("com.solvodex.security.recognize.destroy"));
		shadowOf(Looper.getMainLooper()).idle();
		Bundle bundle = new Bundle();
		bundle.putString("userName", "张三");
		app.getmService().setBundle(bundle);
		app.getmService().startRecoginze();
		Intent recognize = shadowOf(app).getNextStartedActivity();
		assertEquals(RecognizeActivity.class.getName(), recognize.getComponent().getClassName());
		// The activity is built from the exact intent the service started, so it receives the
		// bundle with userName, and start() reuses this controller.
		controller = Robolectric.buildActivity(RecognizeActivity.class, recognize).setup();
		start();
		makeMotions();

		Intent result = shadowOf(app).getNextStartedActivity();
		assertEquals(RecognitionResultActivity.class.getName(), result.getComponent().getClassName());
		// VALUE 0 is the success result handed to the result page.
		assertEquals(0, result.getBundleExtra("bundle").getInt("VALUE"));
		JSONObject json = JSONObject.parseObject(app.getSnapData());
		Bitmap image = BitmapUtils.convertStringToBitmap(json.getJSONObject("images").getString("0"));
		assertEquals(480, image.getWidth());
		// The stored picture is 480x640, the upright size of CameraFrames' 640x480 frames.
		assertEquals(640, image.getHeight());
		assertEquals(280, BitmapUtils.AEYE_Base64Decode(json.getJSONObject("http").getString("0")).getWidth());
		// The server runs only while the result page is set up, and the finally stops it even when
		// an assertion fails, which clears its proxy settings.
		BackendServer server = BackendServer.start();
		try {
			RecognitionResultActivity page = Robolectric.buildActivity(RecognitionResultActivity.class, result).setup().get();
			assertEquals("人脸检测成功", ((TextView) page.findViewById(com.solvodex.security.R.id.msgAlive)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void backCancelsWithMinus9AndTheNextCaptureSeesTheFace() throws Exception {
		start();
		activity.findViewById(R.id.ivReturn).performClick();
		assertEquals(Integer.valueOf(-9), value);
		assertTrue(activity.isFinishing());
		// A failure queued on the closing screen's handler: the listener's assertNull fails if it
		// reports again while value still holds -9.
		activity.getHandler().sendEmptyMessage(IDConstants.id_fail_finish); // a failure still queued as the screen closes
		controller.pause().stop().destroy();
		// Clearing the controller makes start() build a fresh screen, and clearing value lets that
		// screen report once more.
		controller = null;
		value = null;
		start();
		frame(190, 0, 0, true, false);
		frame(190, 0, 0, true, false);
		// Two frames of a face are enough for the new screen to pass the quality check.
		assertEquals(activity.getString(R.string.aeye_quality_pass), hint(R.id.tvEnvHint));
	}

	@Test
	public void motionNotMadeInTimeGivesMinus4() throws Exception {
		start();
		frame(190, 0, 0, true, false);
		// At 9 s after the face frame there is still no result, and at 11 s the timeout has fired,
		// so the limit lies between the two. The countdown shows a single digit both times.
		shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
		assertNull(value);
		assertTrue(hint(R.id.tvRecogTimeCountdown).matches("\\d"));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(Integer.valueOf(-4), value);
		assertTrue(hint(R.id.tvRecogTimeCountdown).matches("\\d"));
	}

	@Test
	public void cameraThatDoesNotOpenGivesMinus10() {
		// With the front camera removed, there is no camera to open, which gives -10 before any
		// frame arrives.
		ShadowCamera.clearCameraInfo();
		start();
		assertEquals(Integer.valueOf(-10), value);
		assertEquals(activity.getString(R.string.aeye_camera_error), hint(R.id.tvCheckHint));
	}

	@Test
	public void framesWithoutFaceShowNoFaceHint() throws Exception {
		start();
		frame(190, 0, 0, true, false);
		// The first frame with no face only shows a notice, and only the second shows that no face
		// was detected, while the capture itself goes on (value stays null).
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
		// A face of brightness 65 on the ground of 10 counts as dim, where 190 passes.
		frame(65, 0, 0, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_dim), hint(R.id.tvEnvHint));
		// dy 100 moves the face centre to (240, 360) in the 480x640 upright frame, which is
		// reported as out of place.
		frame(190, 0, 100, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_out), hint(R.id.tvEnvHint));
		frame(190, 0, 0, true, false);
		assertEquals(activity.getString(R.string.aeye_quality_pass), hint(R.id.tvEnvHint));
	}

	private String hint(int id) {
		// Unlike WebScreenTest's shown(), this reads the text whether or not the view is visible.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
