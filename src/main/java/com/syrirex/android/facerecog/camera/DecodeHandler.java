/*
 * Runs face detection on camera preview frames on its own looper thread and reports results to the
 * activity's handler. The constructor works out the capture direction once, and each decode
 * message turns a frame into a grayscale image, detects a face and, if enabled, checks quality.
 * The frame then goes either to liveness detection or to snapshot capture, with snapshots sent
 * back as success messages. Counters carry over between frames; all but captureNum and requestSide
 * are static, so every instance shares them, and a reset message or a new instance sets them back
 * to zero.
 */
package com.syrirex.android.facerecog.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.facerecog.AERecogManager;
import com.syrirex.android.facerecog.config.IDConstants;
import com.syrirex.android.facerecog.ui.RecognizeActivity;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceDetect;
import com.syrirex.sdk.AEFaceQuality;

public class DecodeHandler extends Handler {
	
	private final RecognizeActivity activity;
	
	/**
	 * Consecutive-miss counter: 0 means the next frame only sets things up, and 1 means a face was
	 * seen or setup is done.
	 */
	private static int loseCount = 0;
	
	private static int faceCount = 0;
	
	private static int dropFrame = 0;
	
	private static boolean delayAlive = false;
	
	private static long preTime = 0;
	
	private int captureNum = 0;
	
	private boolean requestSide = false;
	
	/**
	 * 获取人脸检测点的数组
	 */
	private int []location = new int[180];
	
    public static final int MSG_RESET 		 = 100;
	public static final int MSG_DECODE       = 111;
	public static final int MSG_QUIT         = 122;
	public static final int MSG_SIDE         = 133;
	
	/**
	 * 是否需要旋转图片
	 */
	private boolean changeOri = true;
	
	/**
	 * 人脸区域连续丢失阈值
	 */
	private int CfgLoseFace = 2;
	
	/**
	 * 连续截图个数阈值
	 */
	private int CfgPicNum = 1;

	
	/**
	 * 连续检测到人脸次数阈值
	 */
	private int CfgCapFace = 2;
	
	
	AEFaceInfo faceInfo = new AEFaceInfo();
	
	private SharedPreferences sp;
    
	/**
	 * Reads the saved camera id, which defaults to the back camera, then uses either the
	 * configured capture orientation or the negated display orientation.
	 */
	public DecodeHandler(RecognizeActivity activity) {
		
		this.activity = activity;
		
		sp = activity.getSharedPreferences("camera_info", Context.MODE_PRIVATE);
		
		faceInfo.cameraId = sp.getInt("camera_direction",Camera.CameraInfo.CAMERA_FACING_BACK);
		
		if(AERecogManager.getAERecogManager().isSetCaptureOrientation()) {
			
			faceInfo.direction = AERecogManager.getAERecogManager().getCaptureOrientation();
		} else {
			faceInfo.direction = -getDisplayOrientation(faceInfo.cameraId);
		}
		// A direction that is a multiple of 180 (0, 180, -180) keeps the frame axes, while 90 or
		// -90 gives (270 or 90) % 180 != 0 and swaps them.
		changeOri = (faceInfo.direction + 360) % 180 == 0 ? false:true;
		
		resetData();
	}
	
	/**
	 * 根据手机横屏角度以及摄像头前/后置设置检测框的角度
	 */
	private int getDisplayOrientation(int cameraId)  {
		// Result is in 0..359. For example, a front camera with sensor orientation 270 at
		// ROTATION_0 gives (270+0)%360=270, then (360-270)%360=90, and a back camera with 90 at
		// ROTATION_90 gives (90-90+360)%360=0.
		CameraInfo CAMINFO =  new CameraInfo();
		Camera.getCameraInfo(cameraId, CAMINFO);
		
		WindowManager manage = (WindowManager)activity.getSystemService (Context.WINDOW_SERVICE);    
        Display display = manage.getDefaultDisplay ();    
        int degrees = 0;
        switch (display.getRotation ())   
        {   
            case Surface.ROTATION_0 : 
            	degrees = 0;
            	break;   
            case Surface.ROTATION_90 : 
            	degrees = 90;
            	break;   
            case Surface.ROTATION_180 : 
            	degrees = 180;
            	break;   
            case Surface.ROTATION_270 : 
            	degrees = 270;
            	break;   
        }  
        
        int result;
        if (CAMINFO.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (CAMINFO.orientation + degrees)%360;
            result = (360-result)%360;
        } else {
            result = (CAMINFO.orientation - degrees+360)%360;
         }
         return result;
	}
	
	
	/**
	 * 重置参数
	 */
	private void resetData() {
		
		// The shared statics are cleared here too, so a reset affects every instance.
		loseCount = 0; //人脸丢失次数
		faceCount = 0;
		dropFrame = 0;
		captureNum = 0;
		delayAlive = false;
		requestSide = false;
		
		faceInfo.isAlive = false;
		
		// Thresholds are re-read on every reset, so settings changed in the manager take effect
		// after MSG_RESET.
		CfgLoseFace = AERecogManager.getAERecogManager().getLoseFaceNum();;
		CfgPicNum   = AERecogManager.getAERecogManager().getPictureNumber();
		CfgCapFace  = AERecogManager.getAERecogManager().getCaptureFace();
		
	}

	@Override
	public void handleMessage(Message message) {
		// Switches on IDConstants codes for decode, quit and side request, plus the local
		// MSG_RESET value of 100, which does not collide with them.
		switch (message.what) {
		case MSG_RESET:
			resetData();
			break;
		case IDConstants.id_decode:
			//提交人脸检测
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case IDConstants.id_quit:
			// Stops this thread's looper, so no later message is handled.
			Looper.myLooper().quit();
			break;
			
			case IDConstants.id_request_side: 
			    requestSide = true ;
			    break;
		}
	}
	
	
	/**
	 * 喂数据给底层，进行人脸检测功能
	 */
	private void decode(byte[] data, int width, int height) {
		
		// After the final snapshot sets isAlive, frames are ignored until a reset clears it.
		if(faceInfo.isAlive) return;
		
		// Copies the preview buffer so faceInfo keeps its own bytes for this frame.
		faceInfo.imgByteA = data.clone();
		faceInfo.imgWidth = width;
		faceInfo.imgHeight = height;
		
		if(changeOri) {
			// When rotated, the axes swap, and a dimension above 960 is halved, rounding up. For
			// example, 640x480 gives 480x640, and 1280x720 gives (720+1)/2=360 by (1280+1)/2=640.
			faceInfo.width =(width <=960 && height <= 960) ?height:(height+1)/2;
			faceInfo.height = (width <= 960 && height <= 960)? width:(width+1)/2;
		} else {
			faceInfo.width 	 = width;
			faceInfo.height  = height;	
		}
			
		faceInfo.grayByteA = BitmapUtils.rawByteArray2Y(faceInfo.imgByteA, width, height,faceInfo.direction);
		
		/**
		 * 提交图片点检测
		 */
		Rect []rect = null;
		
		// The first frame after a reset runs no detection. It only shows the hint and sets the
		// liveness motion parameters.
		if(loseCount == 0) {
			activity.showHint("camera_notice", -1);
			
			if (!AERecogManager.getAERecogManager().isAliveOff()) {
				int liveMotion = AERecogManager.getAERecogManager().getAliveMotions();
				AEFaceAlive.getInstance().AEYE_setAliveParam(liveMotion);
			}
			
			loseCount = 1; //第一次进入置1
		} else {
			// location is handed to both detection and liveness detection for the same frame.
			rect = AEFaceDetect.getInstance().AEYE_FaceDetectImg(faceInfo.grayByteA,faceInfo.width, faceInfo.height, location);
			Log.i("TIME", "AEYE_FaceDetect " + System.currentTimeMillis());
			
			if (rect != null) {
				
				faceInfo.imgRect = rect[0];
				
				activity.showFaceDet(true);

				// Seeing a face puts the miss counter back to 1, so the no-face hint needs
				// CfgLoseFace-1 misses in a row.
				loseCount = 1;

				faceCount++;

				int ret = 0;
				if(!AERecogManager.getAERecogManager().isQualityOff())
				{
				    ret = AEFaceQuality.getInstance().AEYE_QualityDetect(faceInfo.grayByteA, faceInfo.width, faceInfo.height, rect[0]);
				}
				
				// Asks for the next frame before the quality and liveness steps, which may return
				// early. The return at the end of this branch stops a second request.
				checkAgain();
			

				if (ret != 0 && ret != 5) {
					Log.d("ZDX", "AEYE_QualityDetect return: " + ret);
					return;
				} 
				
				
				//如果不关闭活体功能
				if (!AERecogManager.getAERecogManager().isAliveOff()) {
					//如果人脸截图数量不够，则进行人脸截图
					if (captureNum < CfgPicNum-1) {	
						faceInfo.isAlive = false;
						faceInfo.cutFaceImage();
							
						Message msg = Message.obtain(activity.getHandler(),IDConstants.id_decode_succeeded, faceInfo);
						msg.sendToTarget();
						
						captureNum++;
					} else {
						if (!delayAlive) {
							long curTime;
							
							// 限制活体检测的调用频率
							int curPos = ((CaptureActivityHandler)activity.getHandler()).getCurPos();
							if(curPos > 4) {
								curTime = System.currentTimeMillis();
								if(curTime - preTime < 80) return;
								preTime = curTime;
							}
							
							//进行活体检测
							long retLive = AEFaceAlive.getInstance().AEYE_AliveDetect(faceInfo.grayByteA,
									faceInfo.width, faceInfo.height,
										faceInfo.imgRect, location,faceInfo);

							// A RETURN_NEXT result pauses alive detection for 1350 ms.
							if (retLive == AEFaceAlive.RETURN_NEXT) 
								startDelay(1350);
							Log.e("ZDX", "AEYE_AliveDetect : " + retLive);
							return;
						} 
					}
				} else  {
					
					if(AERecogManager.getAERecogManager().isModelAllSide()) {
						
						// Side capture fires only after an id_request_side message and at least
						// CfgCapFace face frames in a row. Clearing requestSide means each request
						// yields one capture.
						if(requestSide && faceCount >= CfgCapFace) {
							faceInfo.cutFaceImage();
							Message msg = Message.obtain(activity.getHandler(),IDConstants.id_success_side, faceInfo);
							msg.sendToTarget();
							captureNum++;
							faceCount = 0;
							requestSide = false;
						} else {
							return;
						}
						
						
						
					} else {
						if (captureNum < CfgPicNum && faceCount >= CfgCapFace) {
							// The last of CfgPicNum snapshots sets isAlive. For example, with
							// CfgPicNum=1 and CfgCapFace=2, the second face frame in a row is
							// captured and ends decoding.
							if (captureNum == CfgPicNum - 1) {
								faceInfo.isAlive = true;
							} else {
								faceInfo.isAlive = false;
							}
									
							faceInfo.cutFaceImage();
							Message msg = Message.obtain(activity.getHandler(),IDConstants.id_decode_succeeded, faceInfo);
							msg.sendToTarget();
							
							captureNum++;
							faceCount = 0;
						}
					}
				}
				return;
			} else {
				faceCount = 0;
				faceInfo.imgRect = null; //未检测到人脸
				// Post-increment compares the old count, so the hint fires once, when the miss
				// count reaches CfgLoseFace. With 2, that is the second miss in a row after a face
				// or setup.
				if (loseCount++ == CfgLoseFace && !AERecogManager.getAERecogManager().isAliveOff() 
				    && activity.getDecodeStatus()) {
					activity.showHint("face_no_detected", -1);
					activity.showFaceDet(false);
				}

			
			}
		}
		
		checkAgain();	
	}
	
	
	
	private void startDelay(long time) {
		delayAlive = true;
		// The runnable runs on this handler's thread, so clearing delayAlive never races with
		// decode.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				delayAlive = false;
			}
		}, time);
	}
	
	
	/**
	 * 发送消息重新进行检测
	 */
	private void checkAgain() {
		// id_decode_failed goes to the activity handler, which uses it to ask for another frame.
		Message msg = Message.obtain(activity.getHandler(), IDConstants.id_decode_failed);
		msg.sendToTarget();
	}
}
