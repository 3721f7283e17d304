/*
 * Common base for screens that load data over HttpClient and must relock after time in the
 * background. onCreate calls initData, then assignViews. Every reply arrives in onSuccessMethod or
 * onFailureMethod, which hide the shared progress dialog and route it by its "result" code to the
 * subclass hooks analysisJson, handleError or handleNull, passing the request's action through
 * unchanged. onStop records when the whole app went to the background, and onRestart compares that
 * time with two limits to open gesture verification. onActivityResult calls reloadData when
 * verification returns the token result, and touch handling hides the soft keyboard on taps
 * outside a focused EditText.
 */
package com.garsatro.kusan.shankupersonal.frame.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatro.kusan.shankupersonal.LifecycleHandler;
import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.utils.LogUtil;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonProgressDialog;
import com.garsatro.kusan.shankupersonal.login.GestureVerifyActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础Activity
 */
public abstract class BaseActivity extends Activity implements HttpClient.OnRefresh {

    /**
     * Created on the first showProgressDialog call and reused; both HTTP callbacks hide it before
     * handling the reply.
     */
    private CommonProgressDialog dialog;

    private Context mContext;

    /**
     * Preferences holder, ready after onCreate; subclasses read the phone number from it and the
     * lifecycle methods keep the running status and background time in it.
     */
    public SettingSP sp;

    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        res = getResources();
        sp = SettingSP.getInstance(this);

        // initData runs first so fields such as adapters exist before assignViews binds views to
        // them and may start a request.
        initData();
        assignViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a logged-in session is checked. If the app went to the background at time T, a
        // restart before T+RUNNING_BACK_TIME does nothing. Up to T+TOKEN_TIME_OUT, plain gesture
        // verification opens; later, it opens for a result with ACTION_TOKEN so onActivityResult
        // can reload.
        if (!TextUtils.isEmpty(ShanKuApplication.getInstance().getToken())) {
            if (sp.getRunningStatus() == SettingSP.RUNNING_STATUS_BACK) {
                long now = System.currentTimeMillis();
                if (now - sp.getLastBackgroundTime() >= CommonValue.RUNNING_BACK_TIME) {
                    LogUtil.log(getClass().getName(), "restart");
                    // Skipped while verification is already on screen, so several restarting
                    // activities do not stack it.
                    if (!ShanKuApplication.getInstance().isGestureVerifyShowing()) {
                        if (now - sp.getLastBackgroundTime() <= CommonValue.TOKEN_TIME_OUT) {
                            gotoActivity(GestureVerifyActivity.class);
                        } else {
                            Intent intent = new Intent(mContext, GestureVerifyActivity.class);
                            intent.putExtra(GestureVerifyActivity.ACTION, GestureVerifyActivity.ACTION_TOKEN);
                            startActivityForResult(intent, GestureVerifyActivity.ACTION_TOKEN);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resumed screen marks the app as in the foreground again, so only the next full
        // backgrounding in onStop restarts the timer.
        sp.setRunningStatus(SettingSP.RUNNING_STATUS_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping one activity while another screen of the app is visible does not count as going
        // to the background.
        if (!LifecycleHandler.isApplicationVisible()) {
            LogUtil.log(getClass().getName(), "后台");
            sp.setRunningStatus(SettingSP.RUNNING_STATUS_BACK);
            sp.setLastBackgroundTime(System.currentTimeMillis());
        }
    }

    protected abstract void assignViews();

    protected abstract void initData();

    protected abstract void reloadData();

    protected abstract void analysisJson(JSONObject obj, int action) throws JSONException;

    /**
     * Needs the common title bar ids in the current content view, so it must be called after
     * setContentView; the back area finishes the activity.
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
        Intent intent = new Intent(this, to);
        startActivity(intent);
    }

    protected String getStrInRes(int resId) {
        return res.getString(resId);
    }

    protected int getColorInRes(int resId) {
        return res.getColor(resId);
    }

    protected void showProgressDialog() {
        if (dialog == null) {
            dialog = new CommonProgressDialog(this);
        }
        dialog.show();
    }

    protected void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void onEventMainThread(Object event) {
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When any view has focus, the keyboard is hidden and that call's result is returned in
        // place of the default handling.
        if (this.getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSuccessMethod(String obj, int action) {
        LogUtil.log(this.getClass().getName(), "onSuccessMethod action=" + action + " obj=" + obj);
        hideProgressDialog();
        // Null, empty or non-JSON bodies, and a JSONException thrown inside analysisJson or
        // handleError, all reach handleNull with the network-error string.
        if (obj != null && !TextUtils.isEmpty(obj)) {
            try {
                JSONObject result = new JSONObject(obj);
                // Codes other than the four handled ones fall to the default branch, so no
                // subclass hook is called for them.
                int resultCode = result.getInt("result");
                switch (resultCode) {
                case CommonValue.RESULT_CODE_SUCCESS:
                    analysisJson(result, action);
                    break;
                case CommonValue.RESULT_CODE_FAILURE:
                    handleError(result, action);
                    break;
                case CommonValue.RESULT_CODE_MEID_WRONG:
                    // Shown only when a phone number is stored. Confirming clears the phone, photo
                    // and token, closes the other activities and starts MainActivity with isReload
                    // set.
                    if (sp.getPhoneNum() != null && !TextUtils.isEmpty(sp.getPhoneNum())) {
                        new AlertDialog.Builder(this).setTitle("您的账号已在其他设备上使用，是否重新登录？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sp.setPhoneNum(null);
                                        sp.setUserPhoto(null);
                                        ShanKuApplication.getInstance().setToken("");
                                        LifecycleHandler.closeAllWithoutCurrent();
                                        Intent i = new Intent(mContext, MainActivity.class);
                                        i.putExtra("isReload", true);
                                        startActivity(i);
                                        finish();
                                    }
                                }).setNegativeButton("取消", null).create().show();
                    }
                    break;
                case CommonValue.RESULT_CODE_TOKEN_TIMEOUT:
                    // Started for a result with ACTION_TOKEN so that a returned ACTION_TOKEN
                    // result leads to reloadData.
                    if (!ShanKuApplication.getInstance().isGestureVerifyShowing()) {
                        Intent intent = new Intent(mContext, GestureVerifyActivity.class);
                        intent.putExtra(GestureVerifyActivity.ACTION, GestureVerifyActivity.ACTION_TOKEN);
                        startActivityForResult(intent, GestureVerifyActivity.ACTION_TOKEN);
                    }
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handleNull(getStrInRes(R.string.network_error), action);
            }
        } else {
            handleNull(getStrInRes(R.string.network_error), action);
        }
    }

    @Override
    public void onFailureMethod(String obj, int action) {
        LogUtil.log(this.getClass().getName(), "onFailureMethod action=" + action + " obj=" + obj);
        hideProgressDialog();
        if (obj != null && !TextUtils.isEmpty(obj)) {
            try {
                // A failure body that parses as JSON is handled like a failure-code reply and
                // passed to handleError.
                JSONObject result = new JSONObject(obj);
                handleError(result, action);
            } catch (JSONException e) {
                handleNull(getStrInRes(R.string.network_error), action);
                e.printStackTrace();
            }
        } else {
            handleNull(getStrInRes(R.string.network_error), action);
        }
    }

    protected abstract void handleNull(String errorMessage, int action);

    protected abstract void handleError(JSONObject obj, int action) throws JSONException;

    /*********************************** 处理软键盘隐藏问题 ******************************************************/

    /***
     * 按下时若焦点在EditText上且点击位置在其之外，则隐藏软键盘；其余事件先交给window分发，
     * 未被消费时再交由onTouchEvent处理。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus(); // 当前具有焦点的视图（如果该视图是EditText则触发）
            if (isShouldHideInput(v, ev)) { // 依据焦点，获得editText，坐标映射对比 判断当前位置是否位于edit边界内
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 点击edit之外，隐藏软键盘
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);// window转发来自上级window-》View
                                                                           // 。若无消费处理自身onTouchEvent
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v != null) && v instanceof EditText) {
            int[] leftTop = { 0, 0 };
            v.getLocationInWindow(leftTop);
            // Bounds are compared with strict inequalities, so a touch exactly on an edge counts
            // as outside. For an EditText at (40, 200) sized 300 by 80, the keyboard stays for x
            // strictly between 40 and 340 and y strictly between 200 and 280.
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true; // 点击位置在EditText之外，需要隐藏软键盘
            }
        }
        // A null focus or a focused view that is not an EditText never hides the keyboard here.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode, not requestCode, is compared with ACTION_TOKEN; any other result leaves the
        // screen's data as it is.
        if (resultCode == GestureVerifyActivity.ACTION_TOKEN) {
            reloadData();
        }
    }

}
