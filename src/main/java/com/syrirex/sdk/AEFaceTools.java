/*
 * Lazily created singleton with two Bitmap helpers: detection converts the bitmap to an 8-bit gray
 * buffer and passes it with its size to AEFaceDetect, and scaling returns a filtered, resized
 * copy. Both helpers return null for a null bitmap.
 */
package com.syrirex.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 对 Bitmap 的人脸工具
 */
public class AEFaceTools {

	private static AEFaceTools mInstance = null;

	public static AEFaceTools getInstance() {
		if (mInstance == null) {
			mInstance = new AEFaceTools();
		}
		return mInstance;
	}

	/** 图片的灰度交给 AEFaceDetect; 没有人脸时返回 null */
	public Rect[] AEYE_FaceDetect(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] gray = new byte[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Integer luma with weights 299/587/114 over 1000, ignoring alpha: pure red (255,0,0)
			// gives 255*299/1000 = 76.
			gray[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
		}
		return AEFaceDetect.getInstance().AEYE_FaceDetect(gray, w, h);
	}

	/** 缩放到 width x height */
	public Bitmap AEYE_CutPic(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
