/*
 * Holds detection and liveness tuning values, a server address and a language code in one shared
 * instance, and copies them to and from the private SharedPreferences file "DB". updateData loads
 * each stored value or its default, and saveData writes the values back. The getters and setters
 * change only the in-memory copy, so a change is lost unless saveData runs before the process
 * ends. personId is in neither method, so it lives only in memory.
 */
package com.solvodex.security.utils.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置数据
 */
public class SettingData {

    // 服务器地址
    private String serverAddr;

    // 每秒钟连续几次
    private int poseNum;
    // 视频活体提交模式
    private int firstMotion;
    // 丢脸时间
    private int lostFace;
    // 活体
    private boolean alive;
    // 质量
    private boolean quality;

    // 活体等级
    private int aliveLevel;
    // 活体超时时间
    private int timeout;
    // 侧脸间隔
    private int sideTimeout;
    // 阈值
    private float threshold;
    // 语言
    private int language;

    // 语音
    private boolean voice;
    // 跟踪模式
    private boolean track;
    // 模型的更新
    private boolean modelUpdate;
    // 侧脸动作
    private boolean sideMotion;
    // 是否引导
    private boolean introduce;

    /**
     * Fixed group identifier; it is a plain constant and is never saved to or read from
     * preferences.
     */
    public static final String GROUP_ID = "666";

    /**
     * The request-type codes 0 through 6 below are distinct ints; nothing in this class reads
     * them.
     */
    public static final int API_QUERY = 0; // 人脸检测

    public static final int API_ADD = 1;//增加

    public static final int API_RECOG = 2;//查询

    public static final int API_DELETE = 3;//删除

    public static final int API_MODEL = 4;//模型训练

    public static final int API_GETMODEL = 5;//获取原始模型

    public static final int API_COMPN = 6;//压缩包

    /**
     * Language codes; updateData uses LANGUAGE_CHINA as the default when no language has been
     * stored.
     */
    public static final int LANGUAGE_CHINA = 0;

    public static final int LANGUAGE_ENGLISH = 1;

    // 个人ID
    private long personId;

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public int getPoseNum() {
        return poseNum;
    }

    public void setPoseNum(int poseNum) {
        this.poseNum = poseNum;
    }

    public int getLostFace() {
        return lostFace;
    }

    public void setLostFace(int lostFace) {
        this.lostFace = lostFace;
    }

    public int getAliveLevel() {
        return aliveLevel;
    }

    public void setAliveLevel(int aliveLevel) {
        this.aliveLevel = aliveLevel;
    }

    /**
     * Getter for firstMotion, whose setter is setFirstMotion and whose preference key is
     * "alivefirstmotion".
     */
    public int getAliveFirstMotion() {
        return firstMotion;
    }

    public void setFirstMotion(int firstMotion) {
        this.firstMotion = firstMotion;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getSideTimeout() {
        return sideTimeout;
    }

    public void setSideTimeout(int sideTimeout) {
        this.sideTimeout = sideTimeout;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean isTrack() {
        return track;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    public boolean isQuality() {
        return quality;
    }

    public void setQuality(boolean quality) {
        this.quality = quality;
    }

    public boolean isSideMotion() {
        return sideMotion;
    }

    public void setSideMotion(boolean sideMotion) {
        this.sideMotion = sideMotion;
    }

    public boolean isModelUpdate() {
        return modelUpdate;
    }

    public void setModelUpdate(boolean modelUpdate) {
        this.modelUpdate = modelUpdate;
    }

    public boolean isIntroduce() {
        return introduce;
    }

    public void setIntroduce(boolean introduce) {
        this.introduce = introduce;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    /**
     * Writes every setting except personId to the "DB" file; commit writes synchronously and
     * returns false if the write failed.
     */
    public boolean saveData(Context context) {
        SharedPreferences share =
                context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        // A null serverAddr is written as null, which SharedPreferences treats like removing the
        // key, so the next updateData falls back to the default address.
        edit.putString("serverAddr", serverAddr);
        edit.putInt("poseNum", poseNum);

        // Each key here must match the one read in updateData; a mismatch would silently reset
        // that value to its default on the next load.
        edit.putInt("alivefirstmotion", this.firstMotion);
        edit.putInt("timeout", timeout);
        edit.putInt("sideTimeout", sideTimeout);
        edit.putInt("lostFace", lostFace);
        edit.putInt("aliveLevel", aliveLevel);
        edit.putBoolean("alive", alive);
        edit.putBoolean("voice", voice);
        edit.putBoolean("quality", quality);
        edit.putBoolean("sideMotion", sideMotion);
        edit.putBoolean("introduce", introduce);
        edit.putBoolean("track", track);
        edit.putBoolean("modelUpdate", modelUpdate);
        edit.putFloat("threshold", threshold);

        edit.putInt("language", language);

        return edit.commit();
    }

    /**
     * Loads each field from the keys saveData writes, using the second argument when a key is
     * absent; a fresh install gets, for example, threshold 0.512, timeout 30, sideTimeout 10,
     * poseNum 3 and aliveLevel 2.
     */
    public void updateData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Falls back to a built-in server address when none has been saved.
        serverAddr = sp.getString("serverAddr", "http://203.0.113.10:8326/bioframe-api");// 默认服务器地址
        alive = sp.getBoolean("alive", true);
        voice = sp.getBoolean("voice", true);
        quality = sp.getBoolean("quality", true);
        sideMotion = sp.getBoolean("sideMotion", false);
        track = sp.getBoolean("track", true);
        introduce = sp.getBoolean("introduce", false);
        modelUpdate = sp.getBoolean("modelUpdate", false);

        threshold = sp.getFloat("threshold", 0.512f);

        poseNum = sp.getInt("poseNum", 3);
        firstMotion = sp.getInt("alivefirstmotion", 0);
        timeout = sp.getInt("timeout", 30);
        sideTimeout = sp.getInt("sideTimeout", 10);
        lostFace = sp.getInt("lostFace", 2);
        aliveLevel = sp.getInt("aliveLevel", 2);
        // language defaults to LANGUAGE_CHINA (0); personId is not loaded and keeps whatever was
        // last set in memory.
        language = sp.getInt("language", LANGUAGE_CHINA);
    }

    private static SettingData mInstance = null;

    /**
     * Created on the first call and reused afterwards; a new instance has zero, false and null
     * fields until updateData is called on it.
     */
    public static SettingData getInstance() {
        if (mInstance == null) {
            mInstance = new SettingData();
        }
        return mInstance;
    }

}
