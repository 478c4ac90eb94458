/*
 * Capture screen: onCreate styles the bars from AEFacePack, initializes CameraManager and arms an
 * overall timeout. The camera opens once the preview surface exists, through surfaceCreated or
 * onResume, and a CaptureActivityHandler then drives preview and decoding and calls back into the
 * public show and set methods. Most of those post their work with runOnUiThread; showFaceRect,
 * resetData and setMovie touch views directly. Timeout, camera error, back, motion timeout,
 * success and failure all go through report, which delivers one result code, stops the timers and
 * finishes. onPause stops the handler and closes the camera, and onDestroy cancels the timers and
 * releases the voice player.
 */
package com.syrirex.face.view;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sdk.core.R;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.facerecog.countdown.TimeCountDown;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.face.AEFaceInterface;
import com.syrirex.face.AEFacePack;
import com.syrirex.face.camera.CameraManager;
import com.syrirex.face.camera.CaptureActivityHandler;
import com.syrirex.face.uitls.PictureManagerUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 人脸采集界面: 预览, 人脸框, 提示, 活体动作(图片, 动画, 序号, 语音, 倒计时)
 * 结果只回调一次 AEFaceInterface.onFinish, 然后关闭
 */
public class RecognizeActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	/** 动作 1..6: 左, 右, 上, 下, 张嘴, 眨眼 */
	private static final int[] MOTION_TEXTS = {R.string.aeye_face_left, R.string.aeye_face_right,
			R.string.aeye_face_up, R.string.aeye_face_down, R.string.aeye_face_mouth, R.string.aeye_face_blick};
	private static final int[] MOTION_PICS = {R.drawable.aeye_alive_left, R.drawable.aeye_alive_right,
			R.drawable.aeye_alive_up, R.drawable.aeye_alive_down, R.drawable.aeye_alive_mouth, R.drawable.aeye_alive_eye};
	private static final int[] MOTION_ANIMS = {R.anim.aeye_anim_left, R.anim.aeye_anim_right,
			R.anim.aeye_anim_up, R.anim.aeye_anim_down, R.anim.aeye_anim_mouth, R.anim.aeye_anim_eye};
	private static final int[] MOTION_VOICES = {R.raw.aeye_left, R.raw.aeye_right,
			R.raw.aeye_up, R.raw.aeye_down, R.raw.aeye_mouth, R.raw.aeye_eye};

	/**
	 * Created on the first camera init and nulled in onPause, so each resume builds a new one.
	 */
	private CaptureActivityHandler handler;
	/**
	 * Tells onResume whether to open the camera now or wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * volatile, so a value set on one thread is seen on another without locking.
	 */
	private volatile boolean decodeStatus = false;
	/**
	 * Makes the listener get at most one result even when timeouts, back and success all fire.
	 */
	private boolean reported = false;

	private SurfaceView previewView;
	private View faceRect;
	private View faceStatus;
	private TextView tvTop;
	private TextView tvCheckHint;
	private TextView tvEnvHint;
	private TextView tvRecogTimeCountdown;
	private ImageView movies;
	private TimeCountDown motionTimer;
	private MediaPlayer player;
	/**
	 * Uses the main looper, so the overall timeout runs on the UI thread; report removes it.
	 */
	private final Handler overTimer = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aeye_recognize);
		previewView = findViewById(R.id.preview_view);
		faceRect = findViewById(R.id.faceRect);
		faceStatus = findViewById(R.id.faceStatus);
		tvTop = findViewById(R.id.tvTop);
		tvCheckHint = findViewById(R.id.tvCheckHint);
		tvEnvHint = findViewById(R.id.tvEnvHint);
		tvRecogTimeCountdown = findViewById(R.id.tvRecogTimeCountdown);
		movies = findViewById(R.id.movies);

		AEFacePack pack = AEFacePack.getInstance();
		tvTop.setBackgroundColor(pack.getTopBarColor());
		findViewById(R.id.bottombk).setBackgroundColor(pack.getBottomBarColor());
		View ivReturn = findViewById(R.id.ivReturn);
		ivReturn.setVisibility(pack.isShowBackButton() ? View.VISIBLE : View.GONE);
		ivReturn.setOnClickListener(this);
		CameraManager.init(getApplication());

		// Overall timeout: getOverTime() is in seconds (for example 30 gives 30000 ms) and reports
		// -1 unless a result came first.
		overTimer.postDelayed(new Runnable() {
			@Override
			public void run() {
				showHint("aeye_recog_timeout", -1);
				report(-1, null);
			}
		}, pack.getOverTime() * 1000L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		// If the surface survived the pause, open the camera now; otherwise surfaceCreated will
		// open it.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Stops the capture handler before closing the camera, so decoding does not run on a
		// released camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
		// The callback is only removed when no surface came; with a surface it stays registered
		// for surfaceDestroyed.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		overTimer.removeCallbacksAndMessages(null);
		if (motionTimer != null) {
			motionTimer.cancel();
		}
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	/**
	 * If openDriver fails, reports -10 and returns; on success it starts the preview and then the
	 * first capture and decode round.
	 */
	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			showHint("aeye_camera_error", -1);
			report(-10, null);
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this);
		}
		handler.startPreview();
		handler.restartPreviewAndDecode();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening twice if surfaceCreated repeats.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivReturn) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		showHint("aeye_user_cancel", -1);
		report(-9, null);
	}

	public Handler getHandler() {
		return handler;
	}

	public void setDecodeStatus(boolean status) {
		decodeStatus = status;
	}

	public boolean getDecodeStatus() {
		return decodeStatus;
	}

	/** 采集重新开始时界面复位 */
	public void resetData() {
		// Cancels the motion countdown so it cannot report -4 after a restart.
		if (motionTimer != null) {
			motionTimer.cancel();
		}
		tvTop.setText("");
		movies.setVisibility(View.INVISIBLE);
		faceRect.setVisibility(View.GONE);
	}

	/** 按名称显示 strings 里的提示, color 为文字颜色 (-1 白色) */
	public void showHint(final String name, final int color) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Looks up the string by name at run time; an unknown name gives 0 and leaves the
				// hint unchanged.
				int id = getResources().getIdentifier(name, "string", getPackageName());
				if (id != 0) {
					tvCheckHint.setText(id);
					tvCheckHint.setTextColor(color);
				}
			}
		});
	}

	/** 质量结果: 0 合格, 1 暗, 2 亮, 3 不均匀, 4 太近, 5 太远, -1 不在框内 */
	public void showQualityHint(final int level) {
		runOnUiThread(new Runnable() {
			public void run() {
				int id;
				switch (level) {
				case 0: id = R.string.aeye_quality_pass; break;
				case 1: id = R.string.aeye_quality_dim; break;
				case 2: id = R.string.aeye_quality_bright; break;
				case 3: id = R.string.aeye_quality_uneven; break;
				case 4: id = R.string.aeye_quality_near; break;
				case 5: id = R.string.aeye_quality_far; break;
				case -1: id = R.string.aeye_quality_out; break;
				// Any other level shows the generic fail text.
				default: id = R.string.aeye_quality_fail; break;
				}
				tvEnvHint.setText(id);
			}
		});
	}

	public void showFaceDet(final boolean hasFace) {
		runOnUiThread(new Runnable() {
			public void run() {
				faceStatus.setBackgroundResource(hasFace ? R.drawable.aeye_bg_faceok : R.drawable.aeye_bg_noface);
			}
		});
	}

	/** 人脸框: rect 在 wide x high 的灰度图中, 换算到预览上 */
	public void showFaceRect(Rect rect, int wide, int high, boolean show) {
		if (rect == null || !show) {
			faceRect.setVisibility(View.GONE);
			return;
		}
		// Scales from image pixels to view pixels on each axis: a 480x640 image on a 720x960 view
		// gives 1.5 both ways, so a rect at (100,200) of size 80x80 becomes (150,300) with size
		// 120x120; the parent must be a FrameLayout for these params.
		float sx = previewView.getWidth() / (float) wide, sy = previewView.getHeight() / (float) high;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Math.round(rect.width() * sx), Math.round(rect.height() * sy));
		params.leftMargin = Math.round(rect.left * sx);
		params.topMargin = Math.round(rect.top * sy);
		faceRect.setLayoutParams(params);
		faceRect.setVisibility(View.VISIBLE);
	}

	/** 显示动作 pose (1..6): 文字, 图片和动画, 语音 */
	public void setMovie(int pose, boolean voicePlay) {
		// pose is 1-based; a value outside 1..6 throws ArrayIndexOutOfBoundsException.
		int i = pose - 1;
		tvTop.setText(MOTION_TEXTS[i]);
		movies.setImageResource(MOTION_PICS[i]);
		movies.setVisibility(View.VISIBLE);
		movies.startAnimation(AnimationUtils.loadAnimation(this, MOTION_ANIMS[i]));
		if (voicePlay && AEFacePack.getInstance().isVoiceOn()) {
			// Releases the previous clip before creating the next so only one player is held;
			// create may return null, and then nothing plays.
			if (player != null) {
				player.release();
			}
			player = MediaPlayer.create(this, MOTION_VOICES[i]);
			if (player != null) {
				player.start();
			}
		}
	}

	/** 单个动作的倒计时(只显示剩余秒数), 到时结束采集 (-4) */
	public void restartTimer(final int seconds) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (motionTimer != null) {
					motionTimer.cancel();
				}
				// Ticks every second and shows whole seconds left, for example 2500 ms shows "2".
				motionTimer = new TimeCountDown(seconds * 1000L, 1000L, tvRecogTimeCountdown) {
					@Override
					public void onTick(long millisUntilFinished) {
						tvRecogTimeCountdown.setText(String.valueOf(millisUntilFinished / 1000));
					}

					@Override
					public void onFinish() {
						// When the countdown expires, the whole capture ends with -4.
						showHint("aeye_recog_timeout", -1);
						report(-4, null);
					}
				};
				motionTimer.start();
			}
		});
	}

	/** 采集成功: {"images":{"0":整帧},"http":{"0":人脸小图}}, 均为 base64 JPEG */
	public void finishActivityBySuccessful() {
		JSONObject images = new JSONObject();
		JSONObject http = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// Entries come in ascending index order; each index becomes one key in both objects,
			// with the full frame in images and the face crop in http.
			for (Map.Entry<Integer, AEFaceInfo> entry : PictureManagerUtils.getPictureManager().getPictures().entrySet()) {
				images.put(String.valueOf(entry.getKey()), BitmapUtils.AEYE_Base64Encode(entry.getValue().image));
				http.put(String.valueOf(entry.getKey()), BitmapUtils.AEYE_Base64Encode(entry.getValue().faceImage));
			}
			data.put("images", images);
			data.put("http", http);
		} catch (JSONException e) {
			report(-1, null);
			return;
		}
		report(0, data.toString());
	}

	public void finishActivityByFail() {
		report(-1, null);
	}

	private void report(int value, String data) {
		// Only the first call goes on; later calls return here.
		if (reported) {
			return;
		}
		reported = true;
		// Stops both timers so nothing else fires on a finishing screen.
		overTimer.removeCallbacksAndMessages(null);
		if (motionTimer != null) {
			motionTimer.cancel();
		}
		AEFaceInterface listener = AEFacePack.getInstance().getListener();
		if (listener != null) {
			listener.onFinish(value, data);
		}
		// Finishes even when no listener is set.
		finish();
	}
}
