/*
 * Processes camera preview frames on the looper thread that runs this handler. Each decode message
 * copies the frame, builds a grayscale image at the capture orientation and finds one face by
 * detection or tracking. Quality and position checks follow, and then the frame is either sent to
 * the activity's handler as a capture or run through landmark and liveness detection. Counters for
 * lost frames, consecutive face frames and captures carry over between frames; MSG_RESET clears
 * them and reloads the settings from AEFacePack. After each frame that gets past the first check,
 * id_decode_failed is posted to the activity's handler.
 */
package com.syrirex.face.camera;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.facerecog.config.IDConstants;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.face.AEFacePack;
import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceDetect;
import com.syrirex.sdk.AEFaceMark;
import com.syrirex.sdk.AEFaceQuality;
import com.syrirex.sdk.AEFaceTrack;

public class DecodeHandler extends Handler {

	private final RecognizeActivity activity;
	private SharedPreferences sp;
	
	public final static int FACE_MAX = 5;
	/**
	 * Set by resetData: RATE_OFF means detect on every frame with no tracking, and RATE_DEF means
	 * detect on every tenth frame and track on every frame.
	 */
	public static int TRACK_RATE = 10;
	public final static int RATE_OFF = 1;
	public final static int RATE_DEF = 10;

	/**
	 * These counters are static, so all instances share them. loseCount is 0 only on the first
	 * frame after a reset, is set to 1 whenever a face is seen, and grows by one for each frame
	 * without a face.
	 */
	private static int loseCount = 0;		// 丢失人脸的帧数
	private static int faceCount = 0;		// 连续检测到人脸的次数
	private static int dropFrame = 0;		// 丢弃的帧数

	private int captureNum = 0;				// 截图次数
	private boolean requestSide = false;	// 请求侧脸
	private static boolean delayAlive = false;// 暂停活体检测的标志

	/**
	 * Filled by AEYE_FaceMark and then handed to the liveness check for the same frame.
	 */
	private int[] location = new int[180];
	/**
	 * Counts frames only while tracking is on, to pick which frames also run detection.
	 */
	private int frameCount = 0;

	private int CfgLoseFace = 2;					// 丢几帧 认为人脸离开了
	private int CfgPicNum = 1;						// 抓拍的次数
	private int CfgCapFace = 2;						// 设置认为达标的帧数
	private int CfgAliveLevel = 2;					// 设置活体检测等级

	/**
	 * True when the capture direction is a quarter turn, so the frame's width and height must be
	 * swapped for detection.
	 */
	private boolean changeOri = true;
	private boolean cfgShowRect = false;				// 人脸框是否显示的开关

	public static final int MSG_RESET = 100;			// 参数设置回复初始值
	public static final int MSG_DECODE = 111;
	public static final int MSG_QUIT = 122;
	public static final int MSG_SIDE = 133;
	
	private static long preTime = 0;

	AEFaceInfo faceInfo = new AEFaceInfo();

	public DecodeHandler(RecognizeActivity activity) {
		this.activity = activity;
		resetData();
	}

	/**
	 * Adds the camera sensor orientation to the display rotation and maps the sum into (-180,
	 * 180]. For example, sensor 270 with rotation 0 gives 270, which becomes -90; sensor 270 with
	 * rotation 90 gives 0.
	 */
	private int getDisplayOrientation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = (info.orientation + degrees) % 360;
		if (result > 180) {
			result -= 360;
		}

		return result;
	}

	/**
	 * The camera id must be read before the orientation is computed, because getDisplayOrientation
	 * uses it.
	 */
	private void resetData() {
		loseCount = 0;			// 丢失人脸的帧数置0
		faceCount = 0;
		dropFrame = 0;
		frameCount = 0;
		captureNum = 0;			// 抓拍数量置0
		delayAlive = false;		// 活体检测暂停置FALSE
		requestSide = false;	// 请求侧脸置FALSE
		faceInfo.isAlive = false;	

		if (AEFacePack.getInstance().isTrackOff()) {
			TRACK_RATE = RATE_OFF;
		} else {
			TRACK_RATE = RATE_DEF;
		}
		CfgLoseFace = AEFacePack.getInstance().getLoseFaceNum();		
		CfgPicNum = AEFacePack.getInstance().getPictureNumber();		// 抓拍次数
		CfgCapFace = AEFacePack.getInstance().getCaptureFace();			// 截图帧数检测
		CfgAliveLevel = AEFacePack.getInstance().getAliveLevel();		// 活体检测等级
		cfgShowRect = AEFacePack.getInstance().isShowFaceRect();		// 人脸框开关

		Bundle bundle = new Bundle();
		float[] config = new float[] {0.22f,72,2.5f,1};	
		bundle.putFloatArray("config", config);
		AEFaceTrack.getInstance().AEYE_FaceTrack_SetParam(bundle);
		
		faceInfo.cameraId = CameraManager.get().getCameraId();
		if (AEFacePack.getInstance().isSetCaptureOrientation()) {
			faceInfo.direction = AEFacePack.getInstance().getCaptureOrientation();
		} else {
			faceInfo.direction = getDisplayOrientation(faceInfo.cameraId);
		}
		// Direction -90 gives (270 % 180) = 90, so sizes are swapped; 0 or 180 give 0, so they are
		// not.
		changeOri = ((faceInfo.direction + 360) % 180 != 0);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case IDConstants.id_decode:			// 解析摄像头图片帧
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case IDConstants.id_quit:			// 关闭解析线程
			// Stops the looper of the decode thread, so no further messages to this handler are
			// processed.
			Looper.myLooper().quit();
			break;
		case IDConstants.id_request_side:		// 请求侧脸模式
			requestSide = true;
			break;
		case MSG_RESET:
			resetData();
			break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		// Once the last capture is marked alive, frames are ignored and id_decode_failed is no longer
		// sent until MSG_RESET clears the flag.
		if (faceInfo.isAlive) {
			return;
		}

		// Copies the frame so faceInfo holds its own bytes, separate from the array carried by the
		// message.
		faceInfo.imgByteA = data.clone();						// 图片数组拷贝
		faceInfo.imgWidth = width;
		faceInfo.imgHeight = height;												

		if (changeOri) {
			// Frames with a side over 960 are halved, rounding up. For example, 1280x720 with
			// changeOri gives width (720+1)/2 = 360 and height (1280+1)/2 = 640.
			faceInfo.width = (width > 960 || height > 960) ? ((height + 1) / 2) : height;
			faceInfo.height = (width > 960 || height > 960) ? ((width + 1) / 2) : width;
		} else {		
			faceInfo.width = (width > 960 || height > 960) ? ((width + 1) / 2) : width;
			faceInfo.height = (width > 960 || height > 960) ? ((height + 1) / 2) : height;	
		}
		faceInfo.grayByteA = BitmapUtils.rawByteArray2Y(faceInfo.imgByteA, width, height, faceInfo.direction);// yuv黑白图拷贝

		/** 检测开始时的第一帧 */
		if (loseCount == 0) {
			// The first frame after a reset only shows the hint and sets the liveness motions; no
			// face search runs on it.
			activity.showHint("aeye_camera_notice", -1);

			// 检测开始时 设置下动作顺序用于预加载动作资源
			if (!AEFacePack.getInstance().isAliveOff()) {
				int aliveMotions = AEFacePack.getInstance().getAliveMotions();
				AEFaceAlive.getInstance().AEYE_Alive_setAliveParamVIS(aliveMotions, CfgAliveLevel);
			}

			loseCount = 1;
		} else {
			Rect[] detect = null;
			Rect[] track = null;
			// When tracking is off, the short-circuit skips frameCount++, so detection runs on
			// every frame. When tracking is on, detection runs on frames 0, 10, 20 and so on, and
			// the tracker gets a null detect on the frames in between.
			if (TRACK_RATE == RATE_OFF || frameCount++ % TRACK_RATE == 0) {
				Log.i("TIME", "Detect ^" + System.currentTimeMillis());
				detect = AEFaceDetect.getInstance().AEYE_FaceDetect(faceInfo.grayByteA, faceInfo.width, faceInfo.height);
				Log.i("TIME", "Detect v" + System.currentTimeMillis());
			}  
			
			if (TRACK_RATE != RATE_OFF) {
				Log.i("TIME", "Track ^" + System.currentTimeMillis());
				track = AEFaceTrack.getInstance().AEYE_FaceTrack(faceInfo.grayByteA, faceInfo.width, faceInfo.height, detect);
				Log.i("TIME", "Track v" + System.currentTimeMillis());
			}
			
			//** 取得人脸框（1个人脸） */
			Rect rect = null;
			// Only the first rectangle is used; any other faces are ignored.
			if (TRACK_RATE == RATE_OFF && detect != null) {
				rect = detect[0];
			} else if (TRACK_RATE != RATE_OFF && track != null) {		
				rect = track[0];
			}

			if (rect != null) {
				faceInfo.imgRect = rect;

				if (cfgShowRect) {
					activity.getHandler().sendMessage(activity.getHandler().obtainMessage(IDConstants.id_draw_faceRect, faceInfo.width, faceInfo.height, rect));
				}
				
				activity.showFaceDet(true);
				
				loseCount = 1;
				faceCount++;
				
				/** 质量检测 返回:0 达标 */
				int qLevel = 0;
				if (!AEFacePack.getInstance().isQualityOff()) {
					Log.i("TIME", "Quality ^" + System.currentTimeMillis());
					qLevel = AEFaceQuality.getInstance().AEYE_FaceQuality(faceInfo.grayByteA, faceInfo.width, faceInfo.height, rect);
					// Levels 0, 4 and 5 are judged again by checkPosition. A centre outside the
					// allowed area gives -1; otherwise the size code replaces the level, so a
					// level-0 face that is too far becomes 5.
					if(qLevel == 0 || qLevel == 5 || qLevel == 4) {
						int[] pos = new int[1];
						boolean bPos = checkPosition(rect,faceInfo.width,faceInfo.height, pos);
						if(!bPos) {
							qLevel = -1;
						} else {
							qLevel = pos[0];
						}							
					}
					activity.showQualityHint(qLevel);
					Log.i("TIME", "Quality v" + System.currentTimeMillis());
				}

				if (qLevel == 0) {
					if (!AEFacePack.getInstance().isAliveOff()) { // 是否关闭活体检测						

						// With liveness on, the first CfgPicNum-1 passing frames are sent as
						// non-alive captures, with no frame-count wait. With CfgPicNum 1, the test
						// 0 < 0 fails and the code goes straight to liveness.
						if (captureNum < CfgPicNum - 1) {
							faceInfo.isAlive = false;
							faceInfo.cutFaceImage();
							Message msg = Message.obtain(activity.getHandler(), IDConstants.id_decode_succeeded, faceInfo);
							msg.sendToTarget();

							captureNum++;
						} else if (!delayAlive) {
							
							Log.i("TIME", "Mark ^" + System.currentTimeMillis());
							AEFaceMark.getInstance().AEYE_FaceMark(faceInfo.grayByteA, faceInfo.width, faceInfo.height, rect, location);
							Log.i("TIME", "Mark v" + System.currentTimeMillis());

							Log.i("TIME", "Alive ^" + System.currentTimeMillis());
							long ret = AEFaceAlive.getInstance().AEYE_Alive_DetectVIS(faceInfo.grayByteA, faceInfo.width, faceInfo.height, faceInfo.imgRect, location, faceInfo);
							Log.i("TIME", "Alive v" + System.currentTimeMillis());

							// A RETURN_NEXT result while a side is active pauses liveness for a time set
							// by CfgAliveLevel.
							if (ret == AEFaceAlive.RETURN_NEXT && ((CaptureActivityHandler) activity.getHandler()).getCurSide() > 0) {
								int delay = 0;
								
								// Level 1 pauses for 2000 ms, level 3 for 1350 ms, and any other
								// level for 1700 ms.
								switch (CfgAliveLevel) {
								case 1:
									delay = 2000;
									break;
								case 3:
									delay = 1350;
									break;
								default:
									delay = 1700;
									break;
								}
								
								startDelay(delay);
							}
							
							Log.e("ZDX", "AEYE_AliveDetect : " + ret);
						}

					} else {
						// 侧脸模式设置开始
						if (AEFacePack.getInstance().isModelAllSide()) {
							// 达到帧数 且外部有请求
							if (requestSide && faceCount >= CfgCapFace) {
								faceInfo.cutFaceImage();
								Message msg = Message.obtain(activity.getHandler(), IDConstants.id_success_side, faceInfo);
								msg.sendToTarget();

								captureNum++;
								faceCount = 0;
								requestSide = false;
							}
						}
						// 侧脸模式设置结束
						else {
							// 达到帧数且未达到张数
							if (captureNum < CfgPicNum && faceCount >= CfgCapFace) {
								// 之前的数据都保存为 false 只有最后一张为true
								if (captureNum == CfgPicNum - 1) {
									faceInfo.isAlive = true;
								} else {
									faceInfo.isAlive = false;
								}
								faceInfo.cutFaceImage();
								Message msg = Message.obtain(activity.getHandler(), IDConstants.id_decode_succeeded, faceInfo);
								msg.sendToTarget();
								captureNum++;
								faceCount = 0;
							}
						}
					}
				} else {
					Log.w("ZDX", "AEYE_QualityDetect : " + qLevel);
				}

			} else { // 没有检测到人脸
				processNoFace(faceInfo);
			}
		}
		checkAgain();
	}

	/**
	 * Sending a null rectangle lets the activity clear any face box it has drawn.
	 */
	private void processNoFace(AEFaceInfo faceInfo) {
		faceCount = 0;
		faceInfo.imgRect = null;
		if (cfgShowRect) {
			activity.getHandler().sendMessage(activity.getHandler().obtainMessage(IDConstants.id_draw_faceRect, faceInfo.width, faceInfo.height, null));
		}

		// The post-increment makes the hint fire once per absence. With CfgLoseFace 2, a seen face
		// sets 1; the first miss compares 1 and stores 2, and the second miss compares 2 and shows
		// the hint; later misses are larger and never match.
		if (loseCount++ == CfgLoseFace && !AEFacePack.getInstance().isAliveOff() && activity.getDecodeStatus()) {
			activity.showHint("aeye_face_no_detected", -1);

			activity.showFaceDet(false);
		}
	}

	/**
	 * Writes a size code to code[0] from the shorter image side divided by the face width, and
	 * returns false when the face centre is outside the margins. For an image 360 wide, a face 150
	 * wide gives 2.4, code 0; a face 100 wide gives 3.6, code 5; a face 220 wide gives 1.64, code
	 * 4.
	 */
	private boolean checkPosition(Rect rect, int imgWidth,int imgHeight,int[] code) {
		float FACE_BORDER = 1.2f;	// 人脸框水平边距系数
		float FACE_POS_RATIO = 1.4f;	// 人脸框垂直边距系数
		int cX = rect.centerX();
		int cY = rect.centerY();
		float w = rect.width() * FACE_BORDER / 2.0f;
		float h = rect.height() * FACE_POS_RATIO / 2.0f;
		float maxX = imgWidth - w;
		// The integer division runs before the subtraction. With a height of 640 and a face 150
		// high, h is 105 and maxY is 480 - 105 = 375, so the centre must lie in the upper part of
		// the image.
		float maxY = (imgHeight * 3 / 4) - h;
		int minImgSize = imgWidth > imgHeight ? imgHeight : imgWidth;
		float ratio = minImgSize / (float)rect.width();					
		
		if(ratio > 3) {
			code[0] = 5;	// 太远
		} else if(ratio < 1.8) {
			code[0] = 4;	// 太近
		} else {
			code[0] = 0;	// 合适
		}
		
		if (cX < w){
			return false;
		}
		if  (cX > maxX) {
			return false;
		}
		if (cY < h){
			return false;
		}
		if (cY > maxY){
			return false;
		}
				
		return true;
	}

	/***
	 * 暂停活体检测 time 毫秒
	 */
	private void startDelay(long time) {
		// Liveness frames are skipped until the posted runnable, run on this handler's looper
		// after time ms, clears the flag.
		delayAlive = true;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				delayAlive = false;
			}
		};
		postDelayed(runnable, time);
	}

	/*** 传数据过后开始继续检测 */
	private void checkAgain() {
		// Posted after every frame, including the first frame and frames without a face; only the
		// early return in decode skips it.
		Message msg = Message.obtain(activity.getHandler(), IDConstants.id_decode_failed);
		msg.sendToTarget();
	}

}
