/*
 * Asks the saved user to draw their gesture pattern, checking it against the stored login password
 * for the saved phone number. intentAction, read from the launching intent, decides what a match
 * does. Restart mode just closes the screen; login and token modes first post appchecktoken and
 * close only once a non-empty token comes back. The screen also lets the user sign out and return
 * to MainActivity. An application-wide flag marks the screen as showing from initData until
 * onDestroy.
 */
package com.garsatro.kusan.shankupersonal.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.LifecycleHandler;
import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.utils.PhotoLoaderHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout mTopLayout;
    private TextView mTextTitle;
    private TextView mTextCancel;
    private ImageView mImgUserLogo;
    private TextView mTextPhoneNumber;
    private TextView mTextTip;
    private FrameLayout mGestureContainer;
    private GestureContentView mGestureContentView;
    private TextView mTextOther;

    /**
     * Set from the ACTION extra to ACTION_RESTART, ACTION_LOGIN or ACTION_TOKEN.
     */
    private int intentAction;
    public static final String ACTION = "action";
    public static final int ACTION_RESTART = 0;
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_TOKEN = 2;
    private String phoneNumber;
    private String userPhoto;

    protected PhotoLoaderHelper imageLoaderHelper;

    @Override
    protected void initData() {
        // Cleared again in onDestroy, so the flag covers this activity's whole lifetime.
        ShanKuApplication.getInstance().setIsGestureVerifyShowing(true);
        phoneNumber = sp.getPhoneNum();
        userPhoto = sp.getUserPhoto();
        // Defaults to ACTION_RESTART when the launching intent carries no action extra.
        intentAction = getIntent().getIntExtra(ACTION, ACTION_RESTART);
        imageLoaderHelper = PhotoLoaderHelper.getInstance(this);
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_gesture_verify);
        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextCancel = (TextView) findViewById(R.id.text_cancel);
        mImgUserLogo = (ImageView) findViewById(R.id.user_logo);
        mTextPhoneNumber = (TextView) findViewById(R.id.text_phone_number);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        mTextOther = (TextView) findViewById(R.id.text_other_account);

        mTextPhoneNumber.setText(getProtectedMobile());
        imageLoaderHelper.display(sp.getUserPhoto(), mImgUserLogo);
        // The pattern drawn is matched against this stored password for the saved phone number.
        String psw = sp.getLoginPassword(sp.getPhoneNum());
        // 取消 closes the screen only where Back does (ACTION_LOGIN); the layout hides it otherwise.
        if (intentAction == ACTION_LOGIN) mTextCancel.setVisibility(View.VISIBLE);
        mTextCancel.setOnClickListener(this);
        mTextOther.setOnClickListener(this);

        //初始化一个手势管理器
        mGestureContentView = new GestureContentView(this, true, psw,
                new GestureDrawline.GestureCallBack() {

                    @Override
                    public void onGestureCodeInput(String inputCode) {
                    }

                    @Override
                    public void checkedSuccess() {
                        mGestureContentView.clearDrawlineState(0L);
                        // Login and token modes renew the token with the server before closing;
                        // restart mode closes at once.
                        if (intentAction == ACTION_LOGIN || intentAction == ACTION_TOKEN) {
                            login();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void checkedFail() {
                        // On a wrong pattern, the tip is shown in red and shaken sideways.
                        mGestureContentView.clearDrawlineState(500L);
                        mTextTip.setVisibility(View.VISIBLE);
                        mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>密码错误</font>"));
                        // 左右移动动画
                        Animation shakeAnimation = AnimationUtils.loadAnimation(
                                GestureVerifyActivity.this, R.anim.shake);
                        mTextTip.startAnimation(shakeAnimation);
                    }
                });
        mGestureContentView.setParentView(mGestureContainer);
    }

    private void login() {
        showProgressDialog();
        HttpClient client = HttpClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("phone", sp.getPhoneNum());
        params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        // This activity and action code 0 are passed to the client; 0 is the only action this
        // screen sends.
        client.post("appchecktoken", params, this, 0);
    }

    /**
     * 受保护的手机号 ****
     *
     * @return
     */
    private String getProtectedMobile() {
        String mobile = "";
        // Masks the middle four digits, e.g. "12345678901" gives "123****8901". A number shorter
        // than 11 characters gives an empty string; characters after the eleventh are dropped.
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11) {
            StringBuilder sb = new StringBuilder();
            sb.append(phoneNumber.subSequence(0, 3));
            sb.append("****");
            sb.append(phoneNumber.subSequence(7, 11));
            mobile = sb.toString();
        }
        return mobile;
    }

    @Override
    public void onClick(View v) {
        if (v == mTextCancel) {
            finish();
        } else if (v == mTextOther) {
            new AlertDialog.Builder(this)
                    .setTitle("退出当前账号?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the saved phone, photo and token, so the next launch has no
                            // account to verify.
                            sp.setPhoneNum(null);
                            sp.setUserPhoto(null);
                            ShanKuApplication.getInstance().setToken("");
                            // Other screens are closed before MainActivity restarts with isReload,
                            // leaving the new main screen as the only one.
                            LifecycleHandler.closeAllWithoutCurrent();
                            Intent intent = new Intent(GestureVerifyActivity.this, MainActivity.class);
                            intent.putExtra("isReload", true);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        }
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        // getString throws if the reply has no token. An empty token leaves this screen open, and
        // the user must draw the pattern again.
        String token = obj.getString("token");
        if (!TextUtils.isEmpty(token)) {
            ShanKuApplication.getInstance().setToken(token);
            if (intentAction == ACTION_TOKEN) {
                // In token mode, the caller receives ACTION_TOKEN as the result code, along with
                // the original intent.
                setResult(ACTION_TOKEN, getIntent());
            }
            finish();
        }
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        // Concatenating with "" turns the message value into text whatever its JSON type.
        showToast("" + obj.get("message"));
    }

    @Override
    protected void reloadData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in every mode but closes the screen only in login mode. Restart and
        // token modes can be left only by a correct pattern or by switching account.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (intentAction == ACTION_LOGIN) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the rest of the application see that the verification screen is gone.
        ShanKuApplication.getInstance().setIsGestureVerifyShowing(false);
    }
}
