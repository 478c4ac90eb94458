/*
 * Lazily created singleton that holds copies of captured face infos in a TreeMap keyed by index,
 * so getPictures iterates in ascending index order. Adding at an existing index replaces the
 * earlier copy, and getPictures returns the live map.
 */
package com.syrirex.face.uitls;

import com.syrirex.android.data.AEFaceInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * 保存采集到的图片(AEFaceInfo 的副本), 按序号
 */
public class PictureManagerUtils {

	private static PictureManagerUtils mManager = null;
	private final Map<Integer, AEFaceInfo> pictures = new TreeMap<Integer, AEFaceInfo>();

	public static PictureManagerUtils getPictureManager() {
		if (mManager == null) {
			mManager = new PictureManagerUtils();
		}
		return mManager;
	}

	public void addOnePictureInfo(AEFaceInfo info, int index) {
		pictures.put(index, info.copy());
	}

	public Map<Integer, AEFaceInfo> getPictures() {
		return pictures;
	}

	public void resetPictureManager() {
		pictures.clear();
	}
}
