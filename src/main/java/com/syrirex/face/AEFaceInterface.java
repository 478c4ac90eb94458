package com.syrirex.face;

/**
 * 人脸采集的回调
 * onFinish(value, data): 0 成功, data = {"images":{"0":正向整帧 base64 JPEG},"http":{"0":人脸小图 base64 JPEG}};
 * -1 采集或活体失败, -4 单个动作超时, -9 用户取消, -10 摄像头打开失败
 */
public interface AEFaceInterface {

	void onStart(int value, String data);

	void onPrompt(int value, String data);

	void onProcess(int value, String data);

	void onFinish(int value, String data);
}
