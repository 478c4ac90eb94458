package com.syrirex.android.face;

import com.syrirex.sdk.AEFaceAlive;

import java.io.File;

/**
 * Stand-in for the native liveness engine (its library and models can't be had).
 * Rule: the first frame of each pose (pIsFirst[0] == 1) is its start. A pose is done when, since
 * its start, the face box's centre has moved by a share of the box width: 1 left (x falls) and
 * 2 right (x grows) by the level's THRESHOLD_LEFTRIGHT, 3 up (y falls) by THRESHOLD_UP, 4 down
 * (y grows) by -THRESHOLD_DOWNPRE; or, for 5 mouth, the dark share (pixels below the box's mean)
 * between the mouth corners and lips has grown by 0.3; for 6 eye, the dark share around the two eyes
 * has fallen by 0.3 (eyes closed). Regions come from the marks in pFaceInfo[4..39] (AEFaceMark).
 * A done pose takes one from pDetectTimes[0]; at 0 the face is alive (pAliveStatus 0), else the next
 * pose starts (pIsFirst[0] = 1). poseValue is the centre's distance from the start in box widths.
 */
public class AliveDetect {

	private static final double CHANGE = 0.3;

	private static AliveDetect mInstance = null;

	private int startX, startY, startWidth;
	private double startMouth, startEye;

	public static AliveDetect getInstance() {
		if (mInstance == null) {
			mInstance = new AliveDetect();
		}
		return mInstance;
	}

	public long InitAliveModel(String poseModel, String blinkModel) {
		return poseModel != null && new File(poseModel).exists() && blinkModel != null
				&& new File(blinkModel).exists() ? 0 : -1;
	}

	public String getVersion() {
		return "stand-in";
	}

	public void UnInitAliveModel() {
	}

	public long DetectAliveStatus(int[] pIsFirst, int getFaceDet, int[] pQulityMSG, int[] pAliveStatus,
			double[] poseValue, byte[] gray, int width, int height, int[] pFaceInfo, int[] pDetectTimes,
			int[] pMSGInfo, double[] poseThreshold) {
		pAliveStatus[0] = -1;
		if (getFaceDet == 0) {
			return 0;
		}
		int left = pFaceInfo[0], right = pFaceInfo[1], top = pFaceInfo[2], bottom = pFaceInfo[3];
		int cx = (left + right) / 2, cy = (top + bottom) / 2;
		int mean = mean(gray, width, left, top, right, bottom);
		// marks: 2..5 eye corners, 6 brow, 0 eye centre, 12, 13 mouth corners, 14, 15 lips
		int eyeHalf = Math.max(1, (mark(pFaceInfo, 0, 1) - mark(pFaceInfo, 6, 1)) / 2);
		int eyeY = mark(pFaceInfo, 0, 1);
		double eye = (dark(gray, width, mark(pFaceInfo, 2, 0), eyeY - eyeHalf, mark(pFaceInfo, 3, 0), eyeY + eyeHalf, mean)
				+ dark(gray, width, mark(pFaceInfo, 4, 0), eyeY - eyeHalf, mark(pFaceInfo, 5, 0), eyeY + eyeHalf, mean)) / 2;
		double mouth = dark(gray, width, mark(pFaceInfo, 12, 0), mark(pFaceInfo, 14, 1),
				mark(pFaceInfo, 13, 0), mark(pFaceInfo, 15, 1), mean);
		if (pIsFirst[0] == 1) {
			pIsFirst[0] = 0;
			startX = cx;
			startY = cy;
			startWidth = Math.max(1, right - left);
			startMouth = mouth;
			startEye = eye;
		}
		double dx = (cx - startX) / (double) startWidth, dy = (cy - startY) / (double) startWidth;
		poseValue[0] = Math.sqrt(dx * dx + dy * dy);
		boolean done;
		switch (pQulityMSG[0]) {
		case AEFaceAlive.POSE_FACE_LEFT:
			done = -dx > poseThreshold[AEFaceAlive.THRESHOLD_LEFTRIGHT];
			break;
		case AEFaceAlive.POSE_FACE_RIGHT:
			done = dx > poseThreshold[AEFaceAlive.THRESHOLD_LEFTRIGHT];
			break;
		case AEFaceAlive.POSE_FACE_UP:
			done = -dy > poseThreshold[AEFaceAlive.THRESHOLD_UP];
			break;
		case AEFaceAlive.POSE_FACE_DOWN:
			done = dy > -poseThreshold[AEFaceAlive.THRESHOLD_DOWNPRE];
			break;
		case AEFaceAlive.POSE_MOUTH_OPEN:
			done = mouth - startMouth > CHANGE;
			break;
		case AEFaceAlive.POSE_EYE_BLINK:
			done = startEye - eye > CHANGE;
			break;
		default:
			done = false;
		}
		if (done) {
			if (--pDetectTimes[0] <= 0) {
				pAliveStatus[0] = 0;
			} else {
				pIsFirst[0] = 1;
			}
		}
		return 0;
	}

	private static int mark(int[] faceInfo, int point, int coordinate) {
		return faceInfo[4 + point * 2 + coordinate];
	}

	private static int mean(byte[] gray, int width, int left, int top, int right, int bottom) {
		long sum = 0;
		int num = 0;
		for (int y = Math.max(0, top); y < Math.min(gray.length / width, bottom); y++) {
			for (int x = Math.max(0, left); x < Math.min(width, right); x++) {
				sum += gray[y * width + x] & 0xFF;
				num++;
			}
		}
		return num == 0 ? 0 : (int) (sum / num);
	}

	private static double dark(byte[] gray, int width, int left, int top, int right, int bottom, int mean) {
		int darkNum = 0, num = 0;
		for (int y = Math.max(0, top); y < Math.min(gray.length / width, bottom); y++) {
			for (int x = Math.max(0, left); x < Math.min(width, right); x++) {
				if ((gray[y * width + x] & 0xFF) < mean) {
					darkNum++;
				}
				num++;
			}
		}
		return num == 0 ? 0 : darkNum / (double) num;
	}
}
