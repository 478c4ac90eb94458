package com.syrirex.sdk;

/**
 * 在线活体回调 (AEFaceAlive 保留的字段类型)
 */
public interface AEFaceAliveOnlineListener {
}
