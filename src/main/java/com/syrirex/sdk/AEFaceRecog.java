/*
 * Wraps a face recognition engine behind a lazily created singleton. AEYE_Init copies model files
 * to a destination directory, creates a recognition handle and loads the models into it;
 * AEYE_Destory releases that handle. Feature extraction turns a grayscale byte buffer plus a face
 * rectangle into a float vector through the shared handle, and the Bitmap and Base64 overloads
 * reduce their input to that buffer, running face detection first when no rectangle is given.
 * Scoring maps the raw comparison of two vectors onto a rescaled value, and the highest-score and
 * top-N helpers repeat that scoring over a list of candidates. Init must run before any feature
 * call, because every extraction uses hFaceRec.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.syrirex.android.config.ConfigData;
import com.syrirex.android.face.UtilFaceRecog;
import com.syrirex.android.uitls.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸识别类
 */
public class AEFaceRecog {
	private static AEFaceRecog mInstance = null; // 本类实例
	/**
	 * Recognition handle from FaceRecCreate; 0 means none has been created yet or it has been
	 * destroyed. Every feature extraction on the singleton passes this same handle.
	 */
	private long hFaceRec = 0;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AEFaceRecog getInstance() {
	    if(mInstance == null) {
	    	mInstance = new AEFaceRecog();
	    }
	    return mInstance;
    }
	
	/**
	 * 得到当前版本信息
	 * @return
	 */ 
	public String AEYE_GetVersion() {
		return UtilFaceRecog.getInstance().getVersion(); 
	}
	
	/**
	 * 算法初始化，拷贝模型文件并创建识别句柄
	 * @param context 上下文对象
	 * @param paras 预留参数，暂无作用，可传null
	 * @return 返回0
	 */
	public long AEYE_Init(Context context, Bundle paras) {
		// The model files are copied before the handle is built because FaceRecUnserialize reads
		// the XML by file name from ConfigData.getDestDir(). The value returned for the comparison
		// model is kept and later passed to FaceRecUnserializeFLTVec.
		String cmpVec = ConfigData.copyRawFileToDest(context, "cmp_modelvis", "dat");
		ConfigData.copyRawFileToDest(context, "face_represent_vlight_model_v21", "xml"); 
		ConfigData.copyRawFileToDest(context, "landmark_model", "dat"); // 定位脸器官的分类器数据
		ConfigData.copyRawFileToDest(context, "post_modelvis", "dat");
		ConfigData.copyRawFileToDest(context, "model8_0", "dat");
		ConfigData.copyRawFileToDest(context, "model8_1", "dat");
		ConfigData.copyRawFileToDest(context, "model8_2", "dat");
		ConfigData.copyRawFileToDest(context, "model8_3", "dat");
		ConfigData.copyRawFileToDest(context, "model8_4", "dat");
		ConfigData.copyRawFileToDest(context, "model8_5", "dat");
		ConfigData.copyRawFileToDest(context, "model8_6", "dat");
		ConfigData.copyRawFileToDest(context, "model8_7", "dat");
		// An existing handle is destroyed first, so calling Init twice releases the old handle
		// instead of overwriting it.
		if(hFaceRec != 0) {
			UtilFaceRecog.getInstance().FaceRecDestroy(hFaceRec);
		}  
	    hFaceRec = UtilFaceRecog.getInstance().FaceRecCreate();
	    UtilFaceRecog.getInstance().FaceRecUnserialize(hFaceRec, "face_represent_vlight_model_v21.xml", ConfigData.getDestDir());
	    UtilFaceRecog.getInstance().FaceRecUnserializeFLTVec(cmpVec);
		return 0;
	}
	
	/**
	 * Entry returned by the sort methods. In the Base64 overload, image holds the candidate's
	 * string; in the float[] overload, it holds the candidate's list index as text. As a
	 * non-static inner class, each instance is bound to an AEFaceRecog instance.
	 */
	public class AERecogData {
		String image;
		double score;
		public AERecogData(String image, double score) {
			this.image = image;
			this.score = score;
		}
		public String getImage() {
			return image;
		}
		public double getScore() {
			return score;
		}
	}
	

	/*************************************获取特征值开始***************************************************************************/
	/**
	 * 得到图片人脸特征值
	 * @param data 内存数据
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @param rect 人脸位置和大小
	 * @return 返回特征值，data或rect为null时返回null
	 */
	public float[] AEYE_GetFeature(byte[] data, int width, int height, Rect rect) {
		if(data == null || rect == null) {
			return null;
		}
		return getFaceFeature(data, width, height, rect);
	}
	
	/**
	 * 得到图片指定区域的人脸特征值
	 * @param mBitmap 图片
	 * @param rect 人脸位置和大小
	 * @return 返回特征值，图片或rect为null时返回null
	 */
	public float[] AEYE_GetFeature(Bitmap mBitmap, Rect rect) {
		float[] faceFeature = null;
		if(mBitmap != null && rect != null) {
			// The bitmap is reduced to a grayscale byte buffer, the format getFaceFeature receives
			// from the byte[] overload, and its own width and height are passed alongside it.
			byte[] imageGray = BitmapUtils.getImageGrayData(mBitmap);
			faceFeature = getFaceFeature(imageGray, mBitmap.getWidth(), mBitmap.getHeight(), rect);
		}
		return faceFeature;
	}
	
	/**
	 * 得到图片人脸特征值
	 * @param mBitmap
	 * @return 返回特征值，未检测到人脸时返回null
	 */
	public float[] AEYE_GetFeature(Bitmap mBitmap) {
		float[] faceFeature = null;
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		byte[] imageYUV = BitmapUtils.getImageGrayData(mBitmap);
		// Only the first detected rectangle is used. When detection returns null, the result stays
		// null.
		Rect[] mDetectedRect = AEFaceDetect.getInstance().AEYE_FaceDetectImg(imageYUV, width, height); // 检测人脸：小框

		if (mDetectedRect != null) {
			faceFeature = AEYE_GetFeature(imageYUV, width, height, mDetectedRect[0]);
		}
		
		return faceFeature;
	}
	
	/**
	 * 得到图片人脸特征值
	 * @param bitmapImage 图片Base64数据
	 * @return 返回图片人脸特征值
	 */
	public float[] AEYE_GetFeature(String bitmapImage) {
		Bitmap baseImg = BitmapUtils.convertStringToBitmap(bitmapImage);
		return AEYE_GetFeature(baseImg);
	}
	
	
	/*************************************获取特征值结束***************************************************************************/
	/*************************************识别获取分数开始***************************************************************************/
	/**
	 * 使用特征值获取识别得分，
	 * @param src 基础图片特征值
	 * @param dst 对比图片特征值
	 * @return 返回得分，任一特征值为null时返回-1
	 */
	public double AEYE_GetRecogScore(float[] src, float[] dst) {
		// The -1 returned for a null pair equals the initial best score in the highest-score
		// helpers. Because those helpers compare with a strict greater-than, such a pair can never
		// be recorded as the best.
		return src != null && dst != null ? getRecogScore(src, dst) : -1;
	}
	
	/**
	 * 直接使用图片获取识别得分
	 * @param base 基础图片
	 * @param cmp 对比图片
	 * @return 返回得分
	 */
	public double AEYE_GetRecogScore(Bitmap base, Bitmap cmp) {
		// Each bitmap goes through detection and extraction separately. If either has no detected
		// face, its feature is null and the score is -1.
		float []baseFeat = AEYE_GetFeature(base);
		float []cmpFeat  = AEYE_GetFeature(cmp);
		return AEYE_GetRecogScore(baseFeat, cmpFeat);
	}
	
	// 直接使用Base64格式字符串获取识别得分
	public double AEYE_GetRecogScore(String base, String cmp) {
		Bitmap baseImg = BitmapUtils.convertStringToBitmap(base);
		Bitmap cmpImg  = BitmapUtils.convertStringToBitmap(cmp);
		float []baseFeat = AEYE_GetFeature(baseImg);
		float []cmpFeat  = AEYE_GetFeature(cmpImg);
		return AEYE_GetRecogScore(baseFeat, cmpFeat);
	}
	/*************************************识别获取分数结束***************************************************************************/
	
	/*************************************识别取最高分开始***************************************************************************/
	/**
	 * 对特征值数组循环做识别取最高分
	 * @param srcFeature 基础图片特征值
	 * @param dstFeatureList 需要识别的图片特征值数组
	 * @return double[] 返回一个double数组，索引0是列表索引值，索引1是最高得分
	 */
	public double[] AEYE_GetHighestScore(float[] srcFeature, List<float[]> dstFeatureList) {
		// On ties the strict comparison keeps the earliest index. For an empty list, or when every
		// score is -1, the result stays {-1, -1}.
		double []ret = {-1, -1};
		for(int i = 0; i < dstFeatureList.size(); i++) {
			float []dstFeature = dstFeatureList.get(i);
			double score = AEYE_GetRecogScore(srcFeature, dstFeature);
			if(score > ret[1]) {
				ret[0] = i;
				ret[1] = score;
			}
		}
		return ret;
	}
	
	/*
	 * 对图片集循环做识别取最高分
	 * @param srcBitmap 基础图片
	 * @param dstBitmapList 需要识别的图片集
	 * @return double[] 返回一个double数组，索引0是列表索引值，索引1是最高得分
	 */
	public double[] AEYE_GetHighestScore(Bitmap srcBitmap, List<Bitmap> dstBitmapList) {
		double []ret = {-1, -1};
		for(int i = 0; i < dstBitmapList.size(); i++) {
			Bitmap base = dstBitmapList.get(i);
			// This call extracts features from srcBitmap again on every iteration, not just once.
			double score = AEYE_GetRecogScore(srcBitmap, base);
			if(score > ret[1]) {
				ret[0] = i;
				ret[1] = score;
			}
		}
		return ret;
	}
	
	 // 对Base64图片集循环做识别取最高分
	public double[] AEYE_GetHighestScore(String srcBitmap, List<String> dstBitmapList) {
		double []ret = {-1, -1};
		// The source string is decoded once, but its features are still extracted anew for each
		// candidate inside AEYE_GetRecogScore.
		Bitmap baseImg = BitmapUtils.convertStringToBitmap(srcBitmap);
		for(int i = 0; i < dstBitmapList.size(); i++) {
			String bitmapStr = dstBitmapList.get(i);
			Bitmap base = BitmapUtils.convertStringToBitmap(bitmapStr);
			double score = AEYE_GetRecogScore(baseImg, base);
			if(score > ret[1]) {
				ret[0] = i;
				ret[1] = score;
			}
		}
		return ret;
	}
	/*************************************识别取最高分结束***************************************************************************/
	
	/*************************************识别排序取前若干个开始***************************************************************************/
	/**
	 * 同上面函数，但是将所有的得分都计算出来，并取分数从大到小排列，最后取前topN个数据，
	 * @param base srcBitmap 基础图片的Base64格式字符串
	 * @param cmpList dstBitmapList 需要识别的图片集的Base64格式字符串
	 * @param topN 需要取前几个数据
	 * @return 返回一个AERecogData列表
	 */
	public List<AERecogData> AEYE_GetSortScore(String base, List<String>cmpList, int topN) {
		// Keeps ret sorted by descending score and capped at topN. Example with topN 2 and scores
		// 0.5, 0.8, 0.6: first [0.5], then 0.8 is inserted at 0 giving [0.8, 0.5], then 0.6 beats
		// 0.5 at j 1, so the last entry is removed and 0.6 is inserted there, giving [0.8, 0.6].
		List<AERecogData> ret = new ArrayList<AERecogData>(topN);
		Bitmap baseImg = BitmapUtils.convertStringToBitmap(base);
		for(int i = 0; i < cmpList.size(); i++)
		{
			String cmpImage = cmpList.get(i);
			Bitmap cmpImg = BitmapUtils.convertStringToBitmap(cmpImage);
			double score = AEYE_GetRecogScore(baseImg, cmpImg);
			
			if(i != 0) {
				// The walk stops at the first entry the new score exceeds. Equal scores do not
				// exceed one another, so a later candidate lands after an earlier one with the
				// same score.
				for(int j = 0; j < ret.size() && j < topN; j++) {
					if(score > ret.get(j).getScore()) {
						if(ret.size() == topN) // 已经包含了统计的人数
						{
							// Removing the last entry before inserting keeps the list at topN.
							ret.remove(topN - 1); // 对顶部添加，底部删除
						}
						ret.add(j, new AERecogData(cmpImage, score));
						break;
					} else {
					    // When the score beats nothing and the list still has room, it is appended
					    // at the end.
					    if(j == ret.size() - 1 && j < topN - 1) {
					    	ret.add(ret.size(), new AERecogData(cmpImage, score));
					    	break;
					    }
					}
				}
			} else { // 添加第一个元素
				// The first candidate is added unconditionally because the inner loop cannot run
				// on an empty list.
				ret.add(0, new AERecogData(cmpImage, score));
			}
		}
		return ret;
	}
	
	// 这个函数用来对特征数据排序，结果是对索引值排序
	// 限制：当分数相同时，索引下标在前的在前
	public List<AERecogData> AEYE_GetSortScore(float[] base, List<float[]>cmpList, int topN) {
		List<AERecogData> ret = new ArrayList<AERecogData>(topN);

		for(int i = 0; i < cmpList.size(); i++)
		{
			float[] cmpImg = cmpList.get(i);
			double score = AEYE_GetRecogScore(base, cmpImg);
			
			if(i != 0) {
				for(int j = 0; j < ret.size() && j < topN; j++) {
					if(score > ret.get(j).getScore()) {
						if(ret.size() == topN) // 已经包含了统计的人数
						{
							ret.remove(topN - 1); // 对顶部添加，底部删除
						}
						// Here the index i, not an image, identifies the candidate in the result.
						ret.add(j, new AERecogData(String.valueOf(i), score));
						break;
					} else {
					    if(j == ret.size() - 1 && j < topN - 1) {
					    	ret.add(ret.size(), new AERecogData(String.valueOf(i), score));
					    	break;
					    }
					}
				}
			} else { // 添加第一个元素
				ret.add(0, new AERecogData(String.valueOf(i), score));
			}
		}
		return ret;
	}
	/*************************************识别排序取前若干个结束***************************************************************************/
	
	/** 
	 * 算法销毁，销毁算法内部初始化的资源，在AEYE_Init之后、程序退出时调用
	 * @return 返回0
	 */
	public int AEYE_Destory() {
		// Clearing the handle afterwards lets a later AEYE_Init skip the destroy step.
		UtilFaceRecog.getInstance().FaceRecDestroy(hFaceRec);
		hFaceRec = 0;
		return 0;
	}

	// private function -----

	// 得到检测后的人脸特征数据
	private float[] getFaceFeature(byte[] data, int imageWidth, int imageHeight, Rect rect) 
	{
		// 根据人脸确定区域提取特征
		float[] faceFeaturePoint = UtilFaceRecog.getInstance().FaceRecTransform(hFaceRec, data, imageWidth, imageHeight, rect);

		return faceFeaturePoint;
	}

	// 得到图片比较得分，将原始得分映射为 (600 + score) / 800
	private double getRecogScore(float[] src, float[] dst) {
		// The arguments are passed in dst, src order.
		float score = UtilFaceRecog.getInstance().FaceRecCalcJointBaysianScore(dst, src);
		// Example: a raw score of 200 gives (600 + 200) / 800 = 1.0, 0 gives 0.75, and -600 gives
		// 0.
		return (600.0F + score) / 800.0F;
	}


}
