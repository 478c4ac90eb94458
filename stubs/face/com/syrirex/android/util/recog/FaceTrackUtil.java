package com.syrirex.android.util.recog;

import android.graphics.Rect;

import com.syrirex.sdk.AEFaceDetect;

/**
 * Stand-in for the native face tracker (its library can't be had).
 * Rule: a face handed in (x, y, width, height) is taken as the tracked face; without one, the face
 * is found again by AEFaceDetect's rule inside the last face grown by half its size on each side,
 * and lost when none is there. One face at most.
 */
public class FaceTrackUtil {

	private static FaceTrackUtil mInstance = null;
	private Rect last = null;

	public static FaceTrackUtil getInstance() {
		if (mInstance == null) {
			mInstance = new FaceTrackUtil();
		}
		return mInstance;
	}

	public String getVersion() {
		return "stand-in";
	}

	public void TrackerInit(float[] config) {
		last = null;
	}

	public int TrackFaces(byte[] gray, int width, int height, int[] init, int initNum, int[] out) {
		if (initNum > 0) {
			last = new Rect(init[0], init[1], init[0] + init[2], init[1] + init[3]);
		} else if (last != null) {
			Rect area = new Rect(last);
			area.inset(-last.width() / 2, -last.height() / 2);
			last = AEFaceDetect.findFace(gray, width, height, area);
		}
		if (last == null) {
			return 0;
		}
		out[0] = last.left;
		out[1] = last.top;
		out[2] = last.width();
		out[3] = last.height();
		return 1;
	}
}
