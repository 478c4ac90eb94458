/*
 * Runs the capture state machine on the activity side, routing focus, decode, failure, side and
 * face-rectangle messages from the camera and decode thread to the recognize activity. Each
 * successful frame is stored as a picture until the configured count is reached, then sent to the
 * bank and finally to validation. The handler is also the liveness listener: it builds a pose
 * sequence, announces each pose, keeps the lowest-scoring frame, and on success posts that frame
 * back as a decode success. resetData puts the state to SUCCESS, which restartPreviewAndDecode
 * requires before it requests frames.
 */
package com.syrirex.android.facerecog.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.facerecog.AERecogManager;
import com.syrirex.android.facerecog.config.IDConstants;
import com.syrirex.android.facerecog.ui.RecognizeActivity;
import com.syrirex.android.facerecog.uitls.PictureManagerUtils;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceAliveListener;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public class CaptureActivityHandler extends Handler implements AEFaceAliveListener {

  private final RecognizeActivity activity;
  /**
   * Started in the constructor; its handler receives decode, reset, side and quit requests.
   */
  private final DecodeThread decodeThread;
  private State state;
  public int succeedNum = 0;
  public int succeedAN = 0;

  /**
   * Index of the next pose to take from poseArray; getCurSide and getNextSide also read and
   * advance it as a side counter.
   */
  private int poseIndex = 0;
  private int[] poseArray = new int[6];
  /**
   * Lowest frame score seen this round; resetData sets it back to 10, so only frames scoring below
   * 10 are buffered.
   */
  private double compare = 10;

  /**
   * Reused across rounds: onAliveFrame overwrites it, onAliveFinish sends it.
   */
  private AEFaceInfo mBuffer;

  private int mCurPos = 0;

  private boolean mSideSucc = true;

  public static final int MSG_CAPTURE_SIDE = 200;
 
  private enum State {
	PREVIEW, SUCCESS, DONE
  }

  public CaptureActivityHandler(RecognizeActivity activity) {
	this.activity = activity;
	decodeThread = new DecodeThread(activity);
	decodeThread.start();

	mBuffer = new AEFaceInfo();
	// Registers this handler so the alive engine calls onAlivePose, onAliveFrame and onAliveFinish
	// below.
	AEFaceAlive.getInstance().AEYE_setAliveListener(this); 
  }

  @Override
  public void handleMessage(Message message) {
	int msgCode = message.what;

	switch (msgCode) {
	case IDConstants.id_auto_focus:
	  // Keep auto focus running while previewing
	  if (state == State.PREVIEW) {
		CameraManager.get().requestAutoFocus(this, IDConstants.id_auto_focus);
	  }
	  break;

	// No break here: this sets mSideSucc so startOneSide can queue another side, then runs the
	// same handling as id_decode_succeeded.
	case IDConstants.id_success_side:
	  mSideSucc = true;
	  
	case IDConstants.id_decode_succeeded:
	  {
		state = State.SUCCESS;
		
		AEFaceInfo result = (AEFaceInfo) message.obj;
		
		// Successes past the configured number still count but are not stored; with a number of 3,
		// the fourth success only raises succeedNum to 4.
		if( succeedNum < AERecogManager.getAERecogManager().getPictureNumber() ) {
		  PictureManagerUtils.getPictureManager().addOnePictureInfo(result, succeedNum);
		}
		
		succeedNum++;
		
		// In the all-side model with liveness off, a result at SIDE_MAX is counted but nothing is
		// sent.
		if( getCurSide() == IDConstants.SIDE_MAX && AERecogManager.getAERecogManager().isModelAllSide() &&
			AERecogManager.getAERecogManager().isAliveOff() ) {}
		else if( result.isAlive) {
		  activity.sendPicToNativeBank();
		  if( succeedNum >= AERecogManager.getAERecogManager().getPictureNumber() )
			activity.sendPicToNativeValidation();
		}
	  }
	  break;

	case IDConstants.id_decode_failed:
	  // We're decoding as fast as possible, so when one decode fails, start
	  // another.
	  state = State.PREVIEW;
	  CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
		  IDConstants.id_decode);
	  break;
	  
	case IDConstants.id_fail_finish:
	  activity.finishActivityByFail();
	  break;
	case IDConstants.id_draw_faceRect:
	  Rect rect = (Rect) message.obj;
	  int width = message.arg1;
	  int height = message.arg2;
	  
	  activity.showFaceRect(rect, width, height, true);
	  break;
	}
  }

  public void resetData() {
	// Both queues are cleared before the counters reset, so a queued success from the old round
	// cannot count toward the new one.
	removeCallbacksAndMessages(null);
	decodeThread.getHandler().removeCallbacksAndMessages(null);
	activity.resetData();
	
	state = State.SUCCESS;
	succeedNum = 0;
	
	mSideSucc = true;
	compare = 10;
	PictureManagerUtils.getPictureManager().resetPictureManager();

	// Sent after the decode queue is cleared, so this reset request is not removed with it.
	decodeThread.getHandler().sendEmptyMessage(DecodeHandler.MSG_RESET);
  }

  public void startPreview() {
	resetData();
	CameraManager.get().startPreview();
  }

  public void quitSynchronously() {
	state = State.DONE;
	CameraManager.get().stopPreview();
	// join then waits until the decode thread has handled the quit and exited.
	Message quit = Message.obtain(decodeThread.getHandler(), IDConstants.id_quit);
	quit.sendToTarget();
	try {
	  decodeThread.join();
	} catch (InterruptedException e) {
	}

	// Be absolutely sure we don't send any queued up messages
	removeMessages(IDConstants.id_decode_succeeded);
	removeMessages(IDConstants.id_decode_failed);
  }

  public void restartPreviewAndDecode() {
	// Only acts from SUCCESS; calls while already in PREVIEW do nothing.
	if (state == State.SUCCESS) {
	  state = State.PREVIEW;
	  CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
		  IDConstants.id_decode);
	  CameraManager.get().requestAutoFocus(this, IDConstants.id_auto_focus);
	  activity.setDecodeStatus(true);
	  
	  // With liveness on, a fresh pose sequence of getAliveMotions entries is drawn; otherwise the
	  // all-side model restarts its side count at 0.
	  if( !AERecogManager.getAERecogManager().isAliveOff() ) {
		int num = AERecogManager.getAERecogManager().getAliveMotions();
		computeRandomArray(num);
	  } else if( AERecogManager.getAERecogManager().isModelAllSide() ) {
		poseIndex = 0;
	  }
	  
	}
  }
  
  public boolean startOneSide() {
	boolean ret = false;
	
	// At most one delayed side request is queued at a time; id_success_side or resetData opens the next
	// one.
	if( mSideSucc ) {
	  // The side request reaches the decode thread after 800 ms.
	  decodeThread.getHandler().sendEmptyMessageDelayed(
		  IDConstants.id_request_side, 800);
	  mSideSucc = false;
	  ret = true;
	}
	return ret;
  }
  
  public int getCurSide() {
	return poseIndex;
  }
  
  public int getNextSide() {
	// Pre-increment: from side 0 this returns 1.
	poseIndex++;
	return poseIndex;
  }
  
  public void cancelDecodeTask() {
	if( decodeThread != null ) {
	  Handler handler = decodeThread.getHandler();
	  if( handler != null ) {
		activity.setDecodeStatus(false);
		handler.removeCallbacksAndMessages(null);
	  }
	}
	
	removeCallbacksAndMessages(null);
  }
  
  private void computeRandomArray(int num) {
	poseIndex = 0;

	int pos = AERecogManager.getAERecogManager().getAliveFirstMotion();

	int index = 0;
	// A configured first motion in 1..6 is fixed as the first entry and excluded from later draws.
	if( pos >= 1 && pos <= 6 ) {
	  index = 1;
	  poseArray[0] = pos;
	}
	
	for (; index < num; index++) {
	  boolean flag = false;
	  int rnd;

	  // Draw poses 1..6 without repeats; below six motions, 1 and 2 never follow each other
	  while (true) {
		boolean same = false;
		// random*5+1 lies in [1,6), and rounding gives 1..6, with 1 and 6 each half as likely as
		// the others.
		rnd = (int) Math.round(Math.random() * 5 + 1);

		for (int i = 0; i < index; i++) {
		  if (rnd == poseArray[i]) {
			same = true;
		  }
		}
		
		// For example, after a 2 with num 4, drawing 1 is rejected; with num 6 it is allowed,
		// since every pose must then appear.
		if( index > 0 ) {
		  if( (poseArray[index - 1] == 1 || poseArray[index - 1] == 2) &&
			  (rnd == 1 || rnd == 2) && num < 6)
		  same = true;
		}

		flag = same;
		if (!flag)
		  break;
	  }

	  poseArray[index] = rnd;
	}
  }
  
  public int getCurPos() {

	return mCurPos;
  }
  
  public void flashDisplay(final boolean voicePlay) {
	// Only poses inside the engine's face-left to eye-blink range get an animation.
	if( mCurPos >= AEFaceAlive.POSE_FACE_LEFT && mCurPos <= AEFaceAlive.POSE_EYE_BLINK ) {
	  activity.runOnUiThread(new Runnable() {

		@Override
		public void run() {
		  activity.setMovie(mCurPos, voicePlay);
		}});
	}
  }

  @Override
  public int onAlivePose(int pose, boolean start) {
	if( start ) {
	  // On start the engine's pose is replaced by the next planned pose, which is consumed.
	  pose = poseArray[poseIndex++];
	  mCurPos = pose;
	  flashDisplay(true);
	}
	
	Log.d("ZDX", "onAlivePose POSE : " + pose + "  SUCCESS : " + start);
	
	return pose;
  }
  
  @Override
  public void onAliveFrame(int pose, double value, Object reserve) {
	Log.d("ZDX", "pose : " + pose + "  value : " + value);
	AEFaceInfo source = (AEFaceInfo)reserve;
	// Lower values win: frames scoring 7, 4, then 5 leave the 4 frame buffered.
	if( value < compare ) {
	  compare = value;
	  mBuffer.imgByteA = source.imgByteA;
	  mBuffer.imgRect = source.imgRect;
	  mBuffer.imgWidth = source.imgWidth;
	  mBuffer.imgHeight = source.imgHeight;
	  mBuffer.direction = source.direction;
	}
  }
  
  @Override
  public int onAliveFinish(int reason, Object result) {
	Log.d("ZDX", "onAliveFinish reason : " + reason);
	// Reason 1 shows a hint and ends with failure, reason 0 sends the buffered best frame, and any
	// other reason does nothing.
	if( reason == 1 ) {
	  activity.showHint("alive_fail", -1);
	  activity.getHandler().sendEmptyMessage(IDConstants.id_fail_finish);
	} else if( reason == 0 ) {
	  AEFaceInfo aeFaceInfo = (AEFaceInfo)result;
	  aeFaceInfo.isAlive = true;
	  
	  // The face is cut from the buffered frame, not from result, before it is sent as a decode
	  // success.
	  mBuffer.cutFaceImage();
	  mBuffer.isAlive = true;
	  Message message = Message.obtain(activity.getHandler(),
		  IDConstants.id_decode_succeeded, mBuffer);
	  message.sendToTarget();
	}
	
	return 0;
  }
}
