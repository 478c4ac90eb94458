package com.syrirex.sdk;

import android.graphics.Rect;

/**
 * Stand-in for the face detection engine (its native library can't be had).
 * Rule: a face is the bounding box of the pixels of the grey frame that differ from the mean of the
 * frame's one-pixel border by more than MARGIN; no face when there are none, or when the box is
 * narrower or lower than an eighth of the frame's shorter side. One face at most.
 */
public class AEFaceDetect {

	public static final int MARGIN = 48;

	private static AEFaceDetect mInstance = null;

	public static AEFaceDetect getInstance() {
		if (mInstance == null) {
			mInstance = new AEFaceDetect();
		}
		return mInstance;
	}

	public Rect[] AEYE_FaceDetect(byte[] gray, int width, int height) {
		Rect rect = findFace(gray, width, height, new Rect(0, 0, width, height));
		return rect == null ? null : new Rect[] {rect};
	}

	/** The rule above, looking only inside area (FaceTrackUtil uses it near the last face). */
	public static Rect findFace(byte[] gray, int width, int height, Rect area) {
		long sum = 0;
		for (int x = 0; x < width; x++) {
			sum += (gray[x] & 0xFF) + (gray[(height - 1) * width + x] & 0xFF);
		}
		for (int y = 0; y < height; y++) {
			sum += (gray[y * width] & 0xFF) + (gray[y * width + width - 1] & 0xFF);
		}
		int border = (int) (sum / (2 * width + 2 * height));
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = Math.max(0, area.top); y < Math.min(height, area.bottom); y++) {
			for (int x = Math.max(0, area.left); x < Math.min(width, area.right); x++) {
				if (Math.abs((gray[y * width + x] & 0xFF) - border) > MARGIN) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		int min = Math.min(width, height) / 8;
		if (right < 0 || right - left + 1 < min || bottom - top + 1 < min) {
			return null;
		}
		return new Rect(left, top, right + 1, bottom + 1);
	}
}
