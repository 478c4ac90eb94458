/*
 * Singleton wrapper around FaceTrackUtil that tracks up to five faces across camera frames. Init
 * and SetParam pass a four-value float config to the tracker, and a fourth value of 1 switches to
 * single-face mode. Each AEYE_FaceTrack call turns the caller's seed rectangles into x, y, width,
 * height quadruples, runs TrackFaces, and turns its output back into Rects.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.util.recog.FaceTrackUtil;

import java.util.Arrays;

public class AEFaceTrack {
	public final static String CONFIG="config";
	private boolean sigleTrack =false;
	public final static int FACE_MAX =5;
	private static AEFaceTrack mInstance =null;
	/**
	 * Default config; the second value works out to 5*12+12 = 72, and a fourth value of 0 keeps
	 * multi-face tracking.
	 */
	private final static float[] config ={0.2F,FACE_MAX*12+12,2.5F,0F};
	private int[] faceInitLocate =new int[FACE_MAX*4];
	private int[] faceValidOut =new int[FACE_MAX*4];
	public static AEFaceTrack getInstance(){
		if(mInstance ==null){
			mInstance =new AEFaceTrack();
		}
		return mInstance;
	}

		public String AEYE_FaceTrack_GetVersion(){
			return FaceTrackUtil.getInstance().getVersion();
		}
		
		public long AEYE_FaceTrack_Init(Context context,Bundle param){
			float[] strFloatPamaram =config;
			if(param !=null&&param.containsKey(CONFIG)){
				float[] strTmpPamaram =param.getFloatArray(CONFIG);
				// An array of the wrong length is ignored and the defaults are used.
				if(strTmpPamaram !=null &&strTmpPamaram.length ==config.length){
					strFloatPamaram =strTmpPamaram;
				}
			}
			sigleTrack =false;
			FaceTrackUtil.getInstance().TrackerInit(strFloatPamaram);
			if(strFloatPamaram[3] ==1){
				sigleTrack =true;
			}
			Log.d("AEYE","AEFaceTrack AEYE_FaceTrack_Init ");
			return 0;
		}
		
		public int AEYE_FaceTrack_SetParam(Bundle param){
			if(param !=null&&param.containsKey(CONFIG)){
				float[] strTmpPamaram =param.getFloatArray(CONFIG);
				if(strTmpPamaram !=null &&strTmpPamaram.length ==config.length){
					sigleTrack =false;
					FaceTrackUtil.getInstance().TrackerInit(strTmpPamaram);
					if(strTmpPamaram[3] ==1){
						sigleTrack =true;
					}
					Log.d("AEYE","AEFaceTrack AEYE_FaceTrack_SetParam ");
					return 0;
				}
			}
			// 10001 means the bundle had no config array of the right length; the tracker was not
			// re-initialized.
			return 10001;
		}
		
		public Rect[] AEYE_FaceTrack(byte[] nv21, int width, int height,Rect[] struct){
			int faceinitNum =0;
			Arrays.fill(faceInitLocate, 0);
			if(struct !=null){
				if(sigleTrack ==true){
					// In single mode only struct[0] seeds the tracker, so a non-null array needs
					// at least one element.
					faceinitNum =1;
				}else{
					faceinitNum =Math.min(struct.length, FACE_MAX);
				}
				// each face is stored as x, y, width, height
				for(int i=0;i<faceinitNum;i++){
					faceInitLocate[0+i*4]=struct[i].left;
					faceInitLocate[1+i*4]=struct[i].top;
					faceInitLocate[2+i*4]=struct[i].right-struct[i].left;
					faceInitLocate[3+i*4]=struct[i].bottom-struct[i].top;
				}
			}
			// The buffers hold FACE_MAX quadruples. A seed Rect(10, 20, 110, 220) goes in as 10,
			// 20, 100, 200, and the output is rebuilt as right = x + width and bottom = y +
			// height.
			int faceNum =FaceTrackUtil.getInstance().TrackFaces(nv21, width, height, faceInitLocate, faceinitNum, faceValidOut);
			if(faceNum >0){
				Rect[] pResult =new Rect[faceNum];
				for(int i=0;i<faceNum;i++){
					Rect mRect =new Rect();
					mRect.left =faceValidOut[0+i*4];
					mRect.top =faceValidOut[1+i*4];
					mRect.right =faceValidOut[0+i*4]+faceValidOut[2+i*4];
					mRect.bottom =faceValidOut[1+i*4]+faceValidOut[3+i*4];
					pResult[i] =mRect;
				}
				return pResult;
			}else{
				// Returns null rather than an empty array when no face is tracked.
				return null;
			}
		}
		
		public int AEYE_FaceTrack_Destory(){
			return 0;
		}

}
