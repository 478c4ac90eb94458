/*
 * Singleton wrapper around AliveDetect for liveness checks: it loads two model files, keeps
 * session state in one-element arrays that DetectAliveStatus reads and writes, and reports
 * progress through AEFaceAliveListener. Calls go in order: init, then a setAliveParamVIS overload
 * to start a session, then DetectVIS once per frame. The first frame of a session only fixes the
 * threshold set; later frames run detection and turn the returned status into pose, frame and
 * finish callbacks. mEnd latches after a finish or bad input, and every later frame returns
 * ERROR_END until a setAliveParamVIS call resets it.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.config.ConfigData;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.face.AliveDetect;

public class AEFaceAlive {
	/**
	 * Pose codes exchanged with the listener; shake shares the code of right.
	 */
	public static final int POSE_FACE_LEFT =1,
		POSE_FACE_RIGHT =2,
		POSE_FACE_SHAKE =POSE_FACE_RIGHT,
		POSE_FACE_UP =3,
		POSE_FACE_DOWN =4,
		POSE_MOUTH_OPEN =5,
		POSE_EYE_BLINK =6;
	
	public static final int RETURN_NEXT =10;
	
	public static final int ERROR_PARAM =-31,
		ERROR_END =-32;
	
	private final static int TRUE =1,FALSE=0;
	
	
	/**
	 * Indices into an eight-value threshold array; THRESHOLD_NUM is the exact length a
	 * caller-supplied array must have.
	 */
	public static final int THRESHOLD_DOWNPRE =0,
		THRESHOLD_DOWNMAXMIN =1,
		THRESHOLD_UP =2,
		THRESHOLD_LEFTRIGHT =3,
		THRESHOLD_MOUTHCLOSE =4,
		THRESHOLD_MOUTHOPEN =5,
		THRESHOLD_EYECLOSE =6,
		THRESHOLD_EYEOPEN =7,
		THRESHOLD_NUM =8;
	
	private static AEFaceAlive mInstance =null;
	
	private AEFaceInfo mInfo;
	private AEFaceAliveListener mListener =null;
	private AEFaceAliveOnlineListener mOnlineListener =null;
	private int mOnlineTotal =0,
			mOnlineOut =0;
	
	private int mCurPose =-1;
	
	/**
	 * One-element arrays let DetectAliveStatus write values back: pAliveStatus gets the result,
	 * pIsFirst is checked after each call, pQulityMSG is set to the current pose, pDetectTimes to
	 * the pose count and pMSGInfo to the 1-based threshold level.
	 */
	private int[] pQulityMSG={TRUE},
			pAliveStatus ={TRUE},
			pIsFirst={TRUE},
			pDetectTimes={TRUE},
			pMSGInfo={TRUE};
	private int getFaceDet;
	/**
	 * Four rectangle values (left, right, top, bottom) followed by 36 landmark values.
	 */
	private int[] pFaceInfo =new int[40];
	
	private double[] poseValue ={TRUE};
	private double[] poseThreshold =null;
	/**
	 * Default thresholds, one row per level; pMSGInfo level 1 picks row 0, and each row follows
	 * the THRESHOLD_ index order.
	 */
	private final double[][] poseThresholdLevel ={
			{-0.122,-0.122,0.1545,0.2,1.2,-0.25,-2.6,0.55},
			{-0.174,-0.174,0.1745,0.25,1.3,-0.55,-2.7,0.75},
			{-0.1919,-0.1919,0.1919,0.3,1.4,-0.75,-2.8,0.95}
			};
	private boolean mEnd =false;
	private boolean isFirst =true;
	
	public static AEFaceAlive getInstance(){
		if(mInstance ==null){
			mInstance =new AEFaceAlive();
		}
		return mInstance;
	}
	
	
	public long AEYE_Alive_InitVIS(Context context,Bundle param){
		String strTrainFile =ConfigData.copyRawFileToDest(context, "facepose_model", "dat");
		String blinkTrainFile =ConfigData.copyRawFileToDest(context, "blinkmouth_model", "dat");
		
		
		long isInit =AliveDetect.getInstance().InitAliveModel(strTrainFile, blinkTrainFile);
		Log.d("AEYE","AEFaceAlive AEYE_Alive_InitVIS "+isInit);
		mCurPose =0;
		
		isFirst =true;
		// An array is kept only if it has exactly eight values. Each setAliveParamVIS overload
		// resets poseThreshold to null, so a threshold given here survives only if no such call
		// follows before the first frame.
		if(param !=null&&param.containsKey("threshold")){
			double[] strThreshold =param.getDoubleArray("threshold");
			if(strThreshold.length ==THRESHOLD_NUM){
				poseThreshold =strThreshold;
			}
		}
		
		return isInit;
	}
	
	
	public String AEYE_Alive_GetVersionVIS() {
		return AliveDetect.getInstance().getVersion();
	}
	
	public void AEYE_Alive_setAliveParamVIS(int poseNum){
		pIsFirst[0]=TRUE;
		isFirst =true;
		mEnd =false;
		poseThreshold =null;
		if(mListener !=null){
			// The listener picks the first pose; without a listener mCurPose and pQulityMSG keep
			// their old values.
			mCurPose =mListener.onAlivePose(0, true);
			pQulityMSG[0] =mCurPose;
		}
		pDetectTimes[0] =poseNum;
	}
	
	public void AEYE_Alive_setAliveParamVIS(int poseNum,int poseLevel){
		pIsFirst[0]=TRUE;
		isFirst =true;
		mEnd =false;
		poseThreshold =null;
		if(mListener !=null){
			mCurPose =mListener.onAlivePose(0, true);
			pQulityMSG[0] =mCurPose;
		}
		pDetectTimes[0] =poseNum;
		// Levels outside 1 to 3 are ignored and the previous level stays.
		if(poseLevel >=1 &&poseLevel<=poseThresholdLevel.length){
			pMSGInfo[0] =poseLevel;
		}
	}
	
	/**
	 * Unlike the other overloads this one leaves pDetectTimes unchanged.
	 */
	public void AEYE_Alive_setAliveParamVIS(int poseNum,Bundle param){
		pIsFirst[0]=TRUE;
		isFirst =true;
		mEnd =false;
		poseThreshold =null;
		if(mListener !=null){
			mCurPose =mListener.onAlivePose(0, true);
			pQulityMSG[0] =mCurPose;
		}
		
		if(param !=null&&param.containsKey("threshold")){
			double[] strThreshold =param.getDoubleArray("threshold");
			if(strThreshold.length ==THRESHOLD_NUM){
				poseThreshold =strThreshold;
			}
		}
	}
	
	public void AEYE_Alive_setAliveListenerVIS(AEFaceAliveListener mListener){
		this.mListener =mListener;
	}
	
	public long AEYE_Alive_DetectVIS(byte[] nv21, int width, int height,Rect rect,int[] FaceLocate, Object user){
		long mReturn;
		if(mEnd ==true){
			return ERROR_END;
		}
		
		
		// Fewer than 36 landmark values ends the session at once with ERROR_PARAM.
		if(FaceLocate.length <36){
			if(mListener !=null){
				mListener.onAliveFinish(ERROR_PARAM, user);
			}
			mEnd =true;
			return ERROR_PARAM;
		}
		
		
			// With no rectangle, pFaceInfo keeps the previous frame's values and only getFaceDet
			// tells the detector no face was found.
			if(rect !=null){
				pFaceInfo[0] =rect.left;
				pFaceInfo[1] =rect.right;
				pFaceInfo[2] =rect.top;
				pFaceInfo[3] =rect.bottom;
				System.arraycopy(FaceLocate, 0, pFaceInfo, 4, 36);
				getFaceDet =TRUE;
			}else{
				getFaceDet =FALSE;
			}
			
			// -1: status not decided yet
			pAliveStatus[0] =-1;
			
			// The first frame after a reset runs no detection: it fills poseThreshold from the
			// current level's row when none was supplied (level 2 gives row 1) and returns
			// RETURN_NEXT.
			if(isFirst){
				isFirst =false;
				if(poseThreshold ==null){
					poseThreshold =poseThresholdLevel[pMSGInfo[0]-1];
				}
				mReturn =RETURN_NEXT;
			}else{
			
				mReturn =AliveDetect.getInstance().DetectAliveStatus(pIsFirst, getFaceDet, pQulityMSG, pAliveStatus, poseValue, nv21, 
						width, height, pFaceInfo, pDetectTimes, pMSGInfo, poseThreshold);
				
				// Still undecided: if pIsFirst is set the listener chooses the next pose and
				// RETURN_NEXT is returned, otherwise the listener gets progress on the current
				// pose through poseValue. Without a listener the detector's return value is passed
				// back.
				if(pAliveStatus[0] == -1){
					if(pIsFirst[0]==TRUE){
						if(mListener !=null){
							mCurPose =mListener.onAlivePose(mCurPose, true);
							pQulityMSG[0] =mCurPose;
							mReturn =RETURN_NEXT;
						}
					}else{
						if(mListener !=null){
							mListener.onAliveFrame(mCurPose, poseValue[0], user);
						}
					}
				}else if(pAliveStatus[0] ==0){
					// Status 0 sends one last frame callback and then finishes with 0; status 1
					// finishes with 1 without a frame. Both set mEnd.
					if(mListener !=null){
						mListener.onAliveFrame(mCurPose, poseValue[0], user);
						mListener.onAliveFinish(0, user);
					}
					mEnd =true;
				}else if(pAliveStatus[0] ==1){
					if(mListener !=null){
						mListener.onAliveFinish(1, user);
					}
					mEnd =true;
				}
			}
				

			
		// Any other status leaves mEnd unset and returns the detector's value.
		return mReturn;
	}

	public int AEYE_Alive_DestoryVIS(){
		AliveDetect.getInstance().UnInitAliveModel();
		return 0;
	}

}
