/*
 * Image helpers: take a rotated, possibly halved luminance image from an NV21 frame, and convert
 * bitmaps to and from Base64 JPEG text.
 */
package com.syrirex.android.uitls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * NV21 帧的 Y 平面, 顺时针旋转 direction 度; 宽或高超过 960 时隔点取样减半(向上取整)
	 */
	public static byte[] rawByteArray2Y(byte[] data, int width, int height, int direction) {
		int step = (width > 960 || height > 960) ? 2 : 1;
		int rot = ((direction % 360) + 360) % 360;
		boolean turn = rot == 90 || rot == 270;
		// Rounded up, so odd sizes keep their last sampled row or column; for example, 1280x720 at
		// 90 degrees gives 360x640.
		int w = ((turn ? height : width) + step - 1) / step;
		int h = ((turn ? width : height) + step - 1) / step;
		byte[] gray = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x * step, sy = y * step;
				if (rot == 90) {
					sx = y * step; sy = height - 1 - x * step;
				} else if (rot == 180) {
					sx = width - 1 - x * step; sy = height - 1 - y * step;
				} else if (rot == 270) {
					sx = width - 1 - y * step; sy = x * step;
				}
				// Only the first width*height bytes, the Y plane, are read, and chroma is ignored.
				gray[y * w + x] = data[sy * width + sx];
			}
		}
		return gray;
	}

	/** base64 JPEG -> Bitmap */
	public static Bitmap AEYE_Base64Decode(String base64) {
		if (base64 == null) {
			return null;
		}
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes do not form a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Bitmap -> base64 JPEG */
	public static String AEYE_Base64Encode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the text on one line with no newline characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap convertStringToBitmap(String string) {
		return AEYE_Base64Decode(string);
	}
}
