package com.syrirex.sdk;

/**
 * 活体检测回调 (AEFaceAlive)
 */
public interface AEFaceAliveListener {

	/** 一个动作开始(或完成后换下一个), 返回要做的动作 */
	int onAlivePose(int pose, boolean success);

	/** 动作中的每一帧 */
	void onAliveFrame(int pose, double poseValue, Object reserve);

	/** 结束: 0 活体, 1 失败, 其它为错误 */
	int onAliveFinish(int result, Object reserve);
}
