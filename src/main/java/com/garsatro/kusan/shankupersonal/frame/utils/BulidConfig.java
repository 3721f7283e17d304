/*
 * Compile-time switch that LogUtil checks before writing any log.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

public class BulidConfig {
    public static final boolean DEBUG = true;
}
