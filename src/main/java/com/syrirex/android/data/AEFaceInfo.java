/*
 * Holds one camera frame with its gray image and face box, and builds colour bitmaps from them.
 * cutFaceImage turns the NV21 frame upright into image, then crops faceImage around imgRect,
 * scaling the box up when the gray image was halved. copy makes a new Rect but shares the arrays
 * and bitmaps.
 */
package com.syrirex.android.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 一帧的数据: 摄像头原始帧(NV21), 转正后的灰度图, 人脸框, 截出的图片
 */
public class AEFaceInfo {

	public int cameraId;
	public int direction;		// 转正需顺时针旋转的角度
	public byte[] imgByteA;		// 原始帧 NV21
	public int imgWidth;
	public int imgHeight;
	public byte[] grayByteA;	// 转正(超过960时减半)的灰度图
	public int width;
	public int height;
	public Rect imgRect;		// 灰度图中的人脸框
	public boolean isAlive;

	public Bitmap image;		// 转正的整帧
	public Bitmap faceImage;	// 人脸小图

	/** 由原始帧得到转正的整帧和人脸小图(人脸框四周各放大 1/5) */
	public void cutFaceImage() {
		// Without a frame or a box nothing is built, and image and faceImage keep their old
		// values.
		if (imgByteA == null || imgRect == null) {
			return;
		}
		// A quarter turn swaps the sides: a 640x480 frame at 90 degrees gives a 480x640 image.
		boolean turn = (direction + 360) % 180 != 0;
		int w = turn ? imgHeight : imgWidth;
		int h = turn ? imgWidth : imgHeight;
		int[] argb = new int[w * h];
		int rot = ((direction % 360) + 360) % 360;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x, sy = y;
				// Each output pixel reads its source pixel. At 90 degrees, output (0,0) reads
				// source (0, imgHeight-1), the bottom-left corner, which makes a clockwise turn.
				if (rot == 90) {
					sx = y; sy = imgHeight - 1 - x;
				} else if (rot == 180) {
					sx = imgWidth - 1 - x; sy = imgHeight - 1 - y;
				} else if (rot == 270) {
					sx = imgWidth - 1 - y; sy = x;
				}
				int lum = imgByteA[sy * imgWidth + sx] & 0xFF;
				// NV21 stores one V,U pair per 2x2 block after the Y plane; for a 640x480 frame,
				// source (5,3) reads its pair at 307200 + 640 + 4.
				int uv = imgWidth * imgHeight + (sy / 2) * imgWidth + (sx / 2) * 2;
				int v = (imgByteA[uv] & 0xFF) - 128;
				int u = (imgByteA[uv + 1] & 0xFF) - 128;
				int r = clamp(lum + (int) (1.402f * v));
				int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
				int b = clamp(lum + (int) (1.772f * u));
				argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		image = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);

		// Uses the same 960 threshold as the halved gray image that imgRect is measured in.
		int scale = (imgWidth > 960 || imgHeight > 960) ? 2 : 1;	// 灰度图减半时
		int mw = imgRect.width() / 5, mh = imgRect.height() / 5;
		// For example, box 100,120 to 200,240 on a 1280x720 frame gives margins 20 and 24, scale
		// 2, and a crop from 160,192 to 440,528, clamped to the image.
		int left = Math.max(0, (imgRect.left - mw) * scale);
		int top = Math.max(0, (imgRect.top - mh) * scale);
		int right = Math.min(w, (imgRect.right + mw) * scale);
		int bottom = Math.min(h, (imgRect.bottom + mh) * scale);
		int[] face = new int[(right - left) * (bottom - top)];
		for (int y = top; y < bottom; y++) {
			System.arraycopy(argb, y * w + left, face, (y - top) * (right - left), right - left);
		}
		faceImage = Bitmap.createBitmap(face, right - left, bottom - top, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	public AEFaceInfo copy() {
		AEFaceInfo info = new AEFaceInfo();
		info.cameraId = cameraId;
		info.direction = direction;
		info.imgByteA = imgByteA;
		info.imgWidth = imgWidth;
		info.imgHeight = imgHeight;
		info.grayByteA = grayByteA;
		info.width = width;
		info.height = height;
		info.imgRect = imgRect == null ? null : new Rect(imgRect);
		info.isAlive = isAlive;
		info.image = image;
		info.faceImage = faceImage;
		return info;
	}
}
