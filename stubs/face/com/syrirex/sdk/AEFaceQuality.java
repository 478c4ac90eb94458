package com.syrirex.sdk;

import android.graphics.Rect;

/**
 * Stand-in for the face quality engine (its native library can't be had).
 * Rule, on the grey pixels inside the face box: mean below 70 -> 1 (too dim), above 230 -> 2 (too
 * bright), left and right halves' means apart by more than 60 -> 3 (uneven light), else 0. Size and
 * position are judged by the caller (DecodeHandler.checkPosition).
 */
public class AEFaceQuality {

	private static AEFaceQuality mInstance = null;

	public static AEFaceQuality getInstance() {
		if (mInstance == null) {
			mInstance = new AEFaceQuality();
		}
		return mInstance;
	}

	public int AEYE_FaceQuality(byte[] gray, int width, int height, Rect rect) {
		long leftSum = 0, rightSum = 0;
		int leftNum = 0, rightNum = 0;
		for (int y = Math.max(0, rect.top); y < Math.min(height, rect.bottom); y++) {
			for (int x = Math.max(0, rect.left); x < Math.min(width, rect.right); x++) {
				if (x < rect.centerX()) {
					leftSum += gray[y * width + x] & 0xFF;
					leftNum++;
				} else {
					rightSum += gray[y * width + x] & 0xFF;
					rightNum++;
				}
			}
		}
		if (leftNum == 0 || rightNum == 0) {
			return 1;
		}
		long mean = (leftSum + rightSum) / (leftNum + rightNum);
		if (mean < 70) {
			return 1;
		}
		if (mean > 230) {
			return 2;
		}
		if (Math.abs(leftSum / leftNum - rightSum / rightNum) > 60) {
			return 3;
		}
		return 0;
	}
}
