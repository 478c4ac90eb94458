package com.solvodex.security.base;

import android.app.Service;

/**
 * description:Service基类
 */
public abstract class BaseService extends Service {
}
