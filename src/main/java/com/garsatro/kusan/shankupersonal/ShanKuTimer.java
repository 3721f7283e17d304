/*
 * Process-wide five-minute countdown that clears the application's cabinet ID when it expires.
 * Each start() call restarts it from the full 300 seconds.
 */
package com.garsatro.kusan.shankupersonal;

import android.os.CountDownTimer;

public class ShanKuTimer {
    private static ShanKuTimer instance = null;
    private TimeCount timer;

    /* 总共300秒，中途不回调 */
    private final static long DELAY = 300000;

    private ShanKuTimer() {
        timer = new TimeCount(DELAY, DELAY);
    }

    public static synchronized ShanKuTimer getInstance() {
        if (instance == null) {
            instance = new ShanKuTimer();
        }
        return instance;
    }

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            /* 5分钟后清空柜机ID */
            ShanKuApplication.getInstance().setCabinetId(null);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    public void start() {
        // Cancelling first makes each call begin a fresh 300-second window. The cabinet ID is
        // therefore cleared only five minutes after the latest call.
        timer.cancel();
        timer.start();
    }
}
