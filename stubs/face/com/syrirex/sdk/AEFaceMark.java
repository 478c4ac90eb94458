package com.syrirex.sdk;

import android.graphics.Rect;

/**
 * Stand-in for the face landmark engine (its native library can't be had).
 * Rule: 18 points (x, y pairs into location[0..35]) at fixed places in the face box: 0, 1 eye
 * centres; 2-5 eye corners; 6, 7 brows; 8 nose tip; 9, 10 nose wings; 11 mouth centre; 12, 13 mouth
 * corners; 14, 15 upper and lower lip; 16 chin; 17 forehead.
 */
public class AEFaceMark {

	private static final float[] POINTS = {
			0.3f, 0.35f, 0.7f, 0.35f, 0.2f, 0.35f, 0.4f, 0.35f, 0.6f, 0.35f, 0.8f, 0.35f,
			0.3f, 0.25f, 0.7f, 0.25f, 0.5f, 0.55f, 0.4f, 0.6f, 0.6f, 0.6f, 0.5f, 0.75f,
			0.35f, 0.75f, 0.65f, 0.75f, 0.5f, 0.7f, 0.5f, 0.8f, 0.5f, 0.95f, 0.5f, 0.1f};

	private static AEFaceMark mInstance = null;

	public static AEFaceMark getInstance() {
		if (mInstance == null) {
			mInstance = new AEFaceMark();
		}
		return mInstance;
	}

	public int AEYE_FaceMark(byte[] gray, int width, int height, Rect rect, int[] location) {
		for (int i = 0; i < POINTS.length; i += 2) {
			location[i] = rect.left + Math.round(POINTS[i] * rect.width());
			location[i + 1] = rect.top + Math.round(POINTS[i + 1] * rect.height());
		}
		return 0;
	}
}
