/*
 * Writes info-level messages under one fixed tag, prefixed by the caller's name, only while
 * BulidConfig.DEBUG is true.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

import android.util.Log;

public class LogUtil {
    /**
     * 记录log
     */
    public static void log(String acName, String msg) {
        if (BulidConfig.DEBUG) {
            Log.i("AppXJ", acName + " " + msg);
        }
    }
}
