/*
 * Runs a face capture and liveness session as a main-thread state machine. It feeds preview frames
 * to a decode thread, counts accepted pictures and finishes the activity on success or failure. As
 * the liveness listener, it picks each requested pose from a random array and keeps the frame with
 * the lowest pose value in which a face is found. It then posts that frame as id_decode_succeeded,
 * or posts id_fail_finish. The counters, pose index and best frame are shared by these paths and
 * cleared by resetData, which startPreview calls before the camera starts.
 */
package com.syrirex.face.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.facerecog.config.IDConstants;
import com.syrirex.face.AEFacePack;
import com.syrirex.face.uitls.PictureManagerUtils;
import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceAliveListener;
import com.syrirex.sdk.AEFaceDetect;

import java.util.ArrayList;
import java.util.Random;

/** 
 * This class handles all the messaging which comprises the state machine for capture.
 * 
 */
public final class CaptureActivityHandler extends Handler implements AEFaceAliveListener {
    public static final int MSG_CAPTURE_SIDE = 200;//捕捉人脸侧面

	private RecognizeActivity activity;
	private final DecodeThread  decodeThread;
	/**
	 * Single best liveness frame: onAliveFrame overwrites its fields and onAliveFinish posts this
	 * same object as the success result.
	 */
	private AEFaceInfo mBuffer ;
	private State state;
	//活体检测数据
	private final double POSVALUE_DEFAULT = 10.0;//pose value 默认值
	
	/* 采集模式 */
	public int succeedNum = 0 ; //成功采集到的张数张数
	public int succeedAN  = 0;
	
	/**
	 * Serves two roles: the next slot of poseArray in onAlivePose, and the current side in
	 * all-side mode through getCurSide and getNextSide.
	 */
	private int poseIndex = 0;
	private int[] poseArray = null;
	/**
	 * Lowest pose value kept so far. While it still equals POSVALUE_DEFAULT no frame was kept, and
	 * onAliveFinish treats that as failure.
	 */
	private double compare = POSVALUE_DEFAULT;
	private int   mCurPos = 0;
	
	/**
	 * Gate for startOneSide, so only one delayed side request is outstanding.
	 */
	private boolean mSideSucc = true;	//是否是采集下一个人脸侧面

	private enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}

	public CaptureActivityHandler(RecognizeActivity activity) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity);
		decodeThread.start();
		mBuffer = new AEFaceInfo();
		// Registers this handler for the liveness callbacks. quitSynchronously unregisters it.
		AEFaceAlive.getInstance().AEYE_Alive_setAliveListenerVIS(this);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case IDConstants.id_auto_focus:		//自动对焦
			// Focus is re-requested only in PREVIEW, so the focus loop stops after a success or
			// once quit sets DONE.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, IDConstants.id_auto_focus);
			}
			break;
		case IDConstants.id_success_side:  //自动采集人脸侧面
			// No break after this case: a side capture falls through into id_decode_succeeded and is stored
			// like any other picture, after re-arming startOneSide.
			mSideSucc = true;
		case IDConstants.id_decode_succeeded:		//识别图片数据
			state = State.SUCCESS;
			AEFaceInfo faceInfo = (AEFaceInfo) message.obj;
			
			// Pictures beyond the configured number are counted but not stored. With 3, indices 0
			// to 2 are stored and a fourth only raises succeedNum to 4.
			if(succeedNum < AEFacePack.getInstance().getPictureNumber())	{
				PictureManagerUtils.getPictureManager().addOnePictureInfo(faceInfo, succeedNum); 						
			}	
			succeedNum ++;

			//非全部角度 <= 设置的活体张数时返回
			if((getCurSide() == IDConstants.SIDE_MAX && AEFacePack.getInstance().isModelAllSide() && AEFacePack.getInstance().isAliveOff()) 
					|| !faceInfo.isAlive || succeedNum < AEFacePack.getInstance().getPictureNumber()){
				// Finishes only once enough pictures are counted and the frame is alive. In
				// all-side mode with alive detection off, it also waits while on the last side.
				break;
			}

			// With a picture number of 2, the first alive frame gives succeedNum 1 and breaks. The
			// second gives 2 and reaches here.
			activity.finishActivityBySuccessful();
			break;
		case IDConstants.id_draw_faceRect: 	//未发现人脸时显示FaceRect
			int wide = message.arg1;
			int high = message.arg2;
			final Rect faceRect =(Rect)message.obj;	

			activity.showFaceRect(faceRect,wide,high,true);
			break;
		case IDConstants.id_fail_finish:		//活体检测失败
			activity.finishActivityByFail();
			break;
		case IDConstants.id_decode_failed:  //延时显示预览界面
			state = State.PREVIEW;
            // Asks for another preview frame so the decode loop keeps running after a miss.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), IDConstants.id_decode);
			break;
		}

	}

	public void resetData(){

		// Pending messages on both queues are dropped first, so no stale result counts toward the
		// new session.
		removeCallbacksAndMessages(null);
		decodeThread.getHandler().removeCallbacksAndMessages(null);

		activity.resetData();

		// SUCCESS rather than PREVIEW lets the next restartPreviewAndDecode pass its guard and
		// request a frame.
		state = State.SUCCESS;
		succeedNum = 0;
		mSideSucc = true;
		compare = POSVALUE_DEFAULT;
		poseIndex = 0;
		poseArray = null;
		PictureManagerUtils.getPictureManager().resetPictureManager();
		// Sent after the decode queue was cleared, so the reset is the first thing the decode
		// handler processes.
		decodeThread.getHandler().sendEmptyMessage(DecodeHandler.MSG_RESET);
	}

	public void startPreview(){
		resetData();
		CameraManager.get().startPreview();
	}

	public void quitSynchronously() {
		// DONE turns any id_auto_focus still queued into a no-op, since that message is not
		// removed below.
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), IDConstants.id_quit);
		quit.sendToTarget();
		decodeThread.end();
		removeMessages(IDConstants.id_decode_succeeded);
		removeMessages(IDConstants.id_decode_failed);
		removeMessages(IDConstants.id_fail_finish);
		removeMessages(IDConstants.id_draw_faceRect);
		removeMessages(IDConstants.id_success_side);
		this.activity = null;
		this.mBuffer = null;
		AEFaceAlive.getInstance().AEYE_Alive_setAliveListenerVIS(null);
	}

	public void restartPreviewAndDecode() {
		// Guarded by SUCCESS, so a second call before a result arrives does not request frames
		// twice.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), IDConstants.id_decode);
			CameraManager.get().requestAutoFocus(this, IDConstants.id_auto_focus);
			activity.setDecodeStatus(true);
			if(!AEFacePack.getInstance().isAliveOff()){
				int motion = AEFacePack.getInstance().getAliveMotions();						//生成随机闪动次数
				// A fresh pose sequence is drawn on each restart while liveness is on. With it off
				// in all-side mode, the side count starts again at 0.
				poseArray = generateRandomArray(motion);
			}else if(AEFacePack.getInstance().isModelAllSide()){
				poseIndex = 0;
			}
			
		}
	}
	
	public boolean startOneSide(){
		// Only one id_request_side is pending at a time. The gate reopens on id_success_side or resetData.
		if(mSideSucc){
			decodeThread.getHandler().sendEmptyMessageDelayed(IDConstants.id_request_side, 800);
			mSideSucc = false;
			return true;
		}
		return false;	
	}

	public int getCurSide()	{
		return poseIndex;
	}

	public int getNextSide() {
		// Pre-increment: returns the new index, not the old one.
		return ++poseIndex;
	}
	
	public void cancelDecodeTask() {
		if (decodeThread != null) {
			final Handler handler = decodeThread.getHandler();
			if (handler != null) {
				/**
				 * activity.setDecodeStatus 函数的作用是设置该标志位
				 * 使 DecodeHandler 不再处理解码任务
				 */
				activity.setDecodeStatus(false);
				// The flag is cleared before the queue is emptied, so a decode already running is
				// told to stop too.
				handler.removeCallbacksAndMessages(null);
			}
		}
		removeCallbacksAndMessages(null);
	}

	/* 2-6 随机产生数字,必定有该角度出现 */
	private int[] generateRandomArray(int action) {
		// Holds action poses taken from 2 to 6. A first motion of 1 is moved to 2.
		int[] ret = new int[action];
		int first = AEFacePack.getInstance().getAliveFirstMotion();			//获取第一个动作
		if(first == 1){
			first = 2;
		}
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i=2;i<=6;i++)					//去掉正脸后剩下的角度
			if(first!=i)list.add(i);

		int total = 0;
		Random rand = new Random();
		// A valid first motion fills slot 0 and was left out of the pool.
		if(first >= 2 && first <= 6) {
			ret[total++] = first;				//第一次闪动随机产生,非随机也无所谓
		}
		for(int i=total;i < action;i++){		//action次闪动
			// Draws without replacement from the pool.
			int l = rand.nextInt(list.size());		//取角度 l 为数组索引
			ret[i] = list.get(l);
			list.remove(l);							//去掉已经使用的
			// Example with action 6 and first 2: the pool {3,4,5,6} shrinks to one value at i=3.
			// Since 6-3=3>2, the four other values are added back, giving five to draw from.
			if(list.size() == 1 && action-i > 2){	//当剩余角度唯一,并且起码还有2次以上,先取出,后加入其他角度
				int cnum = list.get(0);				
				for(int o=2;o<=6;o++)				
					if(cnum!=o)list.add(o);
			}
		}
		return ret;
	}
	
	/***
	 * 返回当前活体动作
	 * @return
	 */
	public int getCurPos(){
		return mCurPos;
	}
	
	public void flashDisplay(final boolean voicePlay){
		// Poses outside POSE_FACE_LEFT to POSE_EYE_BLINK get no animation.
		if(mCurPos < AEFaceAlive.POSE_FACE_LEFT || mCurPos > AEFaceAlive.POSE_EYE_BLINK)
			return;
		
		// setMovie runs on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setMovie(mCurPos, voicePlay);
			}
		});
	}

	//活体检测回调
	@Override
	public int onAlivePose(int pose, boolean success) {
		if(success){																		//开始闪动
			if(poseArray == null){
				int motion = AEFacePack.getInstance().getAliveMotions();						//生成随机闪动次数
				poseArray = generateRandomArray(motion);
			}	
			// Each successful pose advances poseIndex. The pose array is built here if
			// restartPreviewAndDecode did not build it.
			pose = poseArray[poseIndex ++];
			mCurPos = pose;
			flashDisplay(true);
			activity.restartTimer(AEFacePack.getInstance().getMotionTime());
		}

		Log.d("ZDX", "onAlivePose POSE : " + pose + "  SUCCESS : " + success);
		return pose;
	}

	@Override
	public void onAliveFrame(int pose, double poseValue, Object reserve) {
		Log.d("ZDX", "pose : " + pose + "  value : " + poseValue);
		
		AEFaceInfo aeInfo = (AEFaceInfo)reserve;
		//保留检测到人脸且 pose value 最小的一帧
		if(poseValue< compare&&AEFaceDetect.getInstance().AEYE_FaceDetect(aeInfo.grayByteA, aeInfo.width, aeInfo.height)!=null){
				compare = poseValue;
			 mBuffer.imgByteA = aeInfo.imgByteA;
			 mBuffer.imgRect  = aeInfo.imgRect;
			 mBuffer.imgWidth = aeInfo.imgWidth;
			 mBuffer.imgHeight= aeInfo.imgHeight;
			 mBuffer.direction= aeInfo.direction;
		}
	}
	
	@Override
	public int onAliveFinish(int result, Object reserve) {
		Log.d("ZDX", "onAliveFinish reason : " + result);
		// Result 0 with a kept frame succeeds. Result 1 or no kept frame fails. Any other result
		// with a kept frame posts nothing.
		if (result == 0 && compare != POSVALUE_DEFAULT) {
			AEFaceInfo aeInfo = (AEFaceInfo)reserve;
			aeInfo.isAlive = true;
			// The face is cut from the kept frame before it is posted to the activity's handler.
			mBuffer.cutFaceImage();
			mBuffer.isAlive = true;
			Message message = Message.obtain(activity.getHandler(), IDConstants.id_decode_succeeded, mBuffer);
            message.sendToTarget();
		} else if(result == 1 
				|| compare == POSVALUE_DEFAULT){			//活体检测失败 或者 闪动后并未获取到图像
			activity.showHint("aeye_alive_fail", -1);
			activity.getHandler().sendEmptyMessage(IDConstants.id_fail_finish);
		}
		return 0;
	}

}
