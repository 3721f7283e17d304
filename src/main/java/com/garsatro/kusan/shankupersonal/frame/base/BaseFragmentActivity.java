/*
 * Base for screens that host fragments. onCreate loads SettingSP and then calls initData before
 * assignViews. onStop records a background status and time only when no screen of the app stays
 * visible, and onResume resets the status. onRestart compares the time spent away with two limits
 * and shows either a plain gesture unlock or a gesture screen that must also renew the token.
 */
package com.garsatro.kusan.shankupersonal.frame.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.LifecycleHandler;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.login.GestureVerifyActivity;

/**
 * 带Fragment的基础Activity，与BaseActivity一样在从后台返回时弹出手势锁
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Null until onCreate runs, which sets it before initData and assignViews, so subclasses can
     * use it in both.
     */
    public SettingSP sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = SettingSP.getInstance(this);

        // Runs before assignViews, so data setup here cannot use views looked up there.
        initData();
        assignViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Milliseconds since onStop last stored a background time.
        long away = System.currentTimeMillis() - sp.getLastBackgroundTime();
        // All four must hold: a non-empty token, status marked as background, at least
        // RUNNING_BACK_TIME away, and no gesture screen already showing.
        if (!TextUtils.isEmpty(ShanKuApplication.getInstance().getToken())
                && sp.getRunningStatus() == SettingSP.RUNNING_STATUS_BACK
                && away >= CommonValue.RUNNING_BACK_TIME
                && !ShanKuApplication.getInstance().isGestureVerifyShowing()) {
            Intent intent = new Intent(this, GestureVerifyActivity.class);
            // Up to TOKEN_TIME_OUT only the unlock is shown, while longer absences start the
            // screen for a result, with ACTION_TOKEN as both the extra and the request code.
            if (away <= CommonValue.TOKEN_TIME_OUT) {
                startActivity(intent);
            } else {
                intent.putExtra(GestureVerifyActivity.ACTION, GestureVerifyActivity.ACTION_TOKEN);
                startActivityForResult(intent, GestureVerifyActivity.ACTION_TOKEN);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on every resume means the lock fires only after another stop that really sent
        // the app to the background.
        sp.setRunningStatus(SettingSP.RUNNING_STATUS_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Status and time are written only when LifecycleHandler reports the app not visible, so
        // moving between the app's own screens does not count as leaving.
        if (!LifecycleHandler.isApplicationVisible()) {
            sp.setRunningStatus(SettingSP.RUNNING_STATUS_BACK);
            sp.setLastBackgroundTime(System.currentTimeMillis());
        }
    }

    protected abstract void assignViews();

    protected abstract void initData();

    /**
     * The layout must contain common_title_txt and common_title_back_rl, and the back area simply
     * finishes this activity.
     */
    protected void setTitle(String title) {
        ((TextView) findViewById(R.id.common_title_txt)).setText(title);
        findViewById(R.id.common_title_back_rl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void gotoActivity(Class<?> to) {
        startActivity(new Intent(this, to));
    }

    protected int getColorInRes(int resId) {
        return getResources().getColor(resId);
    }
}
