/*
 * Process-wide singleton that holds the face-capture settings and the result listener, starts the
 * alive and track engines, and opens RecognizeActivity. The constructor applies every default
 * through AEYE_SetParameter(null), so the getters return defaults before any caller sets
 * parameters. AEYE_Destory releases the engines, and a later AEYE_BeginRecog sets them up again.
 */
package com.syrirex.face;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceTrack;

/**
 * 人脸采集入口: 参数, 监听, 开始与释放
 */
public class AEFacePack {

	private static AEFacePack mInstance = null;

	private AEFaceInterface mListener = null;
	/**
	 * Keeps repeated AEYE_BeginRecog calls from initialising the engines more than once until
	 * AEYE_Destory clears it.
	 */
	private boolean isInit = false;

	private int overTime;			// ModelOverTime 整个采集的超时(秒)
	private int aliveMotions;		// AliveMotionNum 活体动作个数
	private int aliveFirstMotion;	// AliveFirstMotion 第一个动作, 0 随机
	private boolean aliveOff;		// AliveSwitch
	private boolean voiceOn;		// VoiceSwitch
	private int aliveLevel;			// AliveLevel 1..3
	private int pictureNumber;		// FetchImageNum 采集张数
	private int captureFace;		// ContinueSuccessDetectNum 连续达标帧数
	private boolean qualityOff;		// QualitySwitch
	private int motionTime;			// SingleAliveMotionTime 单个动作时间(秒)
	private boolean modelAllSide;	// ModelMutiAngleSwitch
	private int loseFaceNum;		// ContinueFailDetectNum 丢几帧认为人脸离开
	private boolean trackOff;		// TrackSwitch
	private int bottomBarColor;		// ColorBottomBarBg
	private int topBarColor;		// ColorTopBarBg
	private boolean showBackButton;	// ShowBackButton
	/**
	 * AEYE_SetParameter never touches this or captureOrientation, so both keep their initial
	 * values.
	 */
	private boolean showFaceRect = true;
	private int captureOrientation = -1;	// 未设置时按屏幕方向

	public static AEFacePack getInstance() {
		if (mInstance == null) {
			mInstance = new AEFacePack();
		}
		return mInstance;
	}

	private AEFacePack() {
		AEYE_SetParameter(null);
	}

	public void AEYE_SetListener(AEFaceInterface listener) {
		mListener = listener;
	}

	public AEFaceInterface getListener() {
		return mListener;
	}

	/** 未给出的参数取默认值 */
	public void AEYE_SetParameter(Bundle bundle) {
		// Every key is read with a default, so a bundle holding only some keys resets the rest to
		// defaults rather than keeping earlier values.
		Bundle b = bundle == null ? new Bundle() : bundle;
		overTime = b.getInt("ModelOverTime", 30);
		aliveMotions = b.getInt("AliveMotionNum", 3);
		aliveFirstMotion = b.getInt("AliveFirstMotion", 0);
		// Switches are ints where only 0 turns a feature off, so each off flag is true only for 0
		// and each on flag for any other value.
		aliveOff = b.getInt("AliveSwitch", 1) == 0;
		voiceOn = b.getInt("VoiceSwitch", 1) != 0;
		aliveLevel = b.getInt("AliveLevel", 2);
		// At least one image is always requested, so 0 or a negative count becomes 1.
		pictureNumber = Math.max(1, b.getInt("FetchImageNum", 1));
		captureFace = b.getInt("ContinueSuccessDetectNum", 2);
		qualityOff = b.getInt("QualitySwitch", 1) == 0;
		motionTime = b.getInt("SingleAliveMotionTime", 10);
		modelAllSide = b.getInt("ModelMutiAngleSwitch", 0) != 0;
		loseFaceNum = b.getInt("ContinueFailDetectNum", 2);
		trackOff = b.getInt("TrackSwitch", 1) == 0;
		bottomBarColor = b.getInt("ColorBottomBarBg", 0);
		topBarColor = b.getInt("ColorTopBarBg", 0xEE222222);
		showBackButton = b.getInt("ShowBackButton", 1) != 0;
	}

	/** 初始化活体和跟踪(只一次), 打开采集界面 */
	public void AEYE_BeginRecog(Context context) {
		if (!isInit) {
			AEFaceAlive.getInstance().AEYE_Alive_InitVIS(context, null);
			AEFaceTrack.getInstance().AEYE_FaceTrack_Init(context, null);
			isInit = true;
		}
		// onStart fires before the activity is launched, so a listener set after this call misses
		// it.
		if (mListener != null) {
			mListener.onStart(0, null);
		}
		Intent intent = new Intent(context, RecognizeActivity.class);
		// Needed because the context may be an application or service context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void AEYE_Destory(Context context) {
		// Does nothing unless the engines were initialised.
		if (isInit) {
			AEFaceAlive.getInstance().AEYE_Alive_DestoryVIS();
			AEFaceTrack.getInstance().AEYE_FaceTrack_Destory();
			isInit = false;
		}
	}

	public int getOverTime() {
		return overTime;
	}

	public int getAliveMotions() {
		return aliveMotions;
	}

	public int getAliveFirstMotion() {
		return aliveFirstMotion;
	}

	public boolean isAliveOff() {
		return aliveOff;
	}

	public boolean isVoiceOn() {
		return voiceOn;
	}

	public int getAliveLevel() {
		return aliveLevel;
	}

	public int getPictureNumber() {
		return pictureNumber;
	}

	public int getCaptureFace() {
		return captureFace;
	}

	public boolean isQualityOff() {
		return qualityOff;
	}

	public int getMotionTime() {
		return motionTime;
	}

	public boolean isModelAllSide() {
		return modelAllSide;
	}

	public int getLoseFaceNum() {
		return loseFaceNum;
	}

	public boolean isTrackOff() {
		return trackOff;
	}

	public int getBottomBarColor() {
		return bottomBarColor;
	}

	public int getTopBarColor() {
		return topBarColor;
	}

	public boolean isShowBackButton() {
		return showBackButton;
	}

	public boolean isShowFaceRect() {
		return showFaceRect;
	}

	/**
	 * -1 marks "not set", so any other value counts as a chosen orientation.
	 */
	public boolean isSetCaptureOrientation() {
		return captureOrientation != -1;
	}

	public int getCaptureOrientation() {
		return captureOrientation;
	}
}
