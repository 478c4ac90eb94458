/*
 * Runs a Looper on its own thread and creates a DecodeHandler for the activity there. getHandler
 * blocks on a latch until run has made the handler, so a caller can start the thread and ask for
 * the handler at once. end only waits up to 500 ms; a quit message must already be sent.
 */
package com.syrirex.face.camera;

import android.os.Handler;
import android.os.Looper;

import com.syrirex.face.view.RecognizeActivity;

import java.util.concurrent.CountDownLatch;

/**
 * 解码线程: 在自己的 Looper 上运行 DecodeHandler
 */
final class DecodeThread extends Thread {

	private final RecognizeActivity activity;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(RecognizeActivity activity) {
		this.activity = activity;
	}

	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue?
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity);
		handlerInitLatch.countDown();
		Looper.loop();
	}

	/** 等解码线程退出 (先发送退出消息) */
	void end() {
		try {
			join(500L);
		} catch (InterruptedException e) {
			// continue
		}
	}
}
