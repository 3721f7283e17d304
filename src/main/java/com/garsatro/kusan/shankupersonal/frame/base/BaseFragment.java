/*
 * Base for fragments that load lazily and talk to the server through HttpClient's OnRefresh
 * callbacks. onCreateView fetches the resources and SettingSP, then calls initData and then
 * assignViews. Each time the fragment becomes visible, lazyLoad runs. Responses arrive in
 * onSuccessMethod or onFailureMethod, which hide the shared progress dialog, parse the body as
 * JSON and route it by its result code to analysisJson, handleError or handleNull. Device-mismatch
 * and token-timeout codes are handled here instead. A token timeout opens gesture verification,
 * and a matching activity result later triggers reloadData.
 */
package com.garsatro.kusan.shankupersonal.frame.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * 基础的Fragment
 */
@SuppressLint("ValidFragment")
public abstract class BaseFragment extends Fragment implements HttpClient.OnRefresh {

    /**
     * Set in onCreateView and null until then.
     */
    protected SettingSP sp;
    /**
     * Mirrors the user-visible hint and is updated on every setUserVisibleHint call.
     */
    protected boolean isVisible;
    protected boolean isPrepared;
    /**
     * Created by the first showProgressDialog call and reused afterwards; every server callback
     * hides it.
     */
    protected CommonProgressDialog dialog;
    public boolean isRepeat;
    /**
     * Captured in onCreateView; getStrInRes and getColorInRes dereference it, so calling them
     * earlier throws NullPointerException.
     */
    private Resources res;

    /**
     * The framework may call this before onCreateView, so lazyLoad can run while sp and res are
     * still null. A hint of true calls onVisible, and so lazyLoad, every time the fragment becomes
     * visible, not only the first time.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // res and sp are set before the hooks so that initData and assignViews can use them, and
        // initData always runs before assignViews.
        res = getResources();
        sp = SettingSP.getInstance(getActivity());
        initData();
        assignViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected void onInvisible() {

    }

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 初始化View
     */
    protected abstract void assignViews();

    /**
     * 懒加载
     */
    protected abstract void lazyLoad();

    /**
     * 手势验证取得新token后重新加载
     */
    protected abstract void reloadData();
    protected void gotoActivity(Class<?> to) {
        Intent intent = new Intent(getActivity(), to);
        startActivity(intent);
    }

    protected void gotoActivityForResult(Class<?> to, int requestCode) {
        Intent intent = new Intent(getActivity(), to);
        startActivityForResult(intent, requestCode);
    }

    protected String getStrInRes(int resId) {
        return res.getString(resId);
    }

    protected int getColorInRes(int resId) {
        return res.getColor(resId);
    }

    /**
     * A fragment holds at most one dialog, and repeated calls show the same instance again.
     */
    protected void showProgressDialog() {
        if (dialog == null) {
            dialog = new CommonProgressDialog(getActivity());
        }
        dialog.show();
    }

    /**
     * Does nothing if no dialog was ever created or it is already dismissed, so the callbacks can
     * call it unconditionally.
     */
    protected void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void onEventMainThread(Object event){

    }

    protected void showToast(String msg){
        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId){
        Toast.makeText(getActivity(),resId,Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理异常信息
     *
     * @param errorMessage 具体的异常信息
     */
    protected abstract void handleNull(String errorMessage, int action);

    /**
     * 错误信息处理（包括网络请求错误和服务器内部错误）
     *
     * @param result 从服务器获取到的JSONObject对象
     * @throws JSONException 解析JSONObject抛出的异常
     */
    protected abstract void handleError(JSONObject result, int action) throws JSONException;

    /**
     * 正确返回信息处理方法
     *
     * @param result 从服务器获取到的JSONObject对象
     * @throws JSONException 解析JSONObject抛出的异常
     */
    protected abstract void analysisJson(JSONObject result, int action) throws JSONException;

    /**
     * 请求服务器成功处理方法
     *
     * @param obj 网络请求返回的字符串对象
     */
    @Override
    public void onSuccessMethod(String obj, final int action) {
        // The dialog is hidden before parsing, so it closes even when the body is empty, is
        // invalid or carries a code with no case.
        LogUtil.log(getClass().getName(), "onSuccessMethod action=" + action + " obj=" + obj);
        hideProgressDialog();
        if (obj != null && !TextUtils.isEmpty(obj)) {
            try {
                JSONObject result = new JSONObject(obj);
                // Example: a body of {"result":0,...} goes to analysisJson and {"result":1} goes
                // to handleError. A missing or non-numeric result key throws JSONException and
                // ends in handleNull. A code with no case, such as RESULT_CODE_TOKEN_WRONG (4),
                // reaches no callback.
                switch (result.getInt(CommonValue.RESULT_CODE)) {
                    case CommonValue.RESULT_CODE_SUCCESS:
                        analysisJson(result, action);
                        break;
                    case CommonValue.RESULT_CODE_FAILURE:
                        handleError(result, action);
                        break;
                    case CommonValue.RESULT_CODE_MEID_WRONG:
                        // The re-login prompt appears only when a phone number is stored;
                        // otherwise code 2 has no effect.
                        if (sp.getPhoneNum() != null && !TextUtils.isEmpty(sp.getPhoneNum())) {
                            new AlertDialog.Builder(getActivity()).setTitle("您的账号已在其他设备上使用，是否重新登录？").
                                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The stored phone, photo and token are cleared and
                                            // the other activities closed before MainActivity
                                            // starts with isReload set; the hosting activity is
                                            // finished last.
                                            sp.setPhoneNum(null);
                                            sp.setUserPhoto(null);
                                            ShanKuApplication.getInstance().setToken("");
                                            LifecycleHandler.closeAllWithoutCurrent();
                                            Intent i = new Intent(getActivity(), MainActivity.class);
                                            i.putExtra("isReload", true);
                                            startActivity(i);
                                            getActivity().finish();
                                        }
                                    }).setNegativeButton("取消", null).create().show();
                        }
                        break;
                    case CommonValue.RESULT_CODE_TOKEN_TIMEOUT:
                        // This check keeps a second gesture screen from opening while one is
                        // already showing. Only the fragment that launched the screen receives its
                        // result in onActivityResult.
                        if (!ShanKuApplication.getInstance().isGestureVerifyShowing()) {
                            Intent intent = new Intent(getActivity(), GestureVerifyActivity.class);
                            intent.putExtra(GestureVerifyActivity.ACTION, GestureVerifyActivity.ACTION_TOKEN);
                            startActivityForResult(intent, GestureVerifyActivity.ACTION_TOKEN);
                        }
                        break;
                }
            } catch (JSONException e) {
                // Unparsable text is reported the same way as an empty body, with the
                // network_error string.
                handleNull(getStrInRes(R.string.network_error), action);
                e.printStackTrace();
            }
        } else {
            handleNull(getStrInRes(R.string.network_error), action);
        }
    }

    /**
     * 服务器请求失败处理方法
     *
     * @param obj 网络请求返回的字符串对象
     */
    @Override
    public void onFailureMethod(String obj, final int action) {
        LogUtil.log(getClass().getName(), "onFailureMethod action=" + action + " obj=" + obj);
        hideProgressDialog();
        // HttpClient passes an empty string when a failure has no body, which lands in handleNull.
        // A JSON body goes to handleError whatever its result code.
        if (obj != null && !TextUtils.isEmpty(obj)) {
            try {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must equal ACTION_TOKEN; any other result does
        // not reload.
        if(requestCode == GestureVerifyActivity.ACTION_TOKEN && resultCode == GestureVerifyActivity.ACTION_TOKEN) {
            reloadData();
        }
    }
}
