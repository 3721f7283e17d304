/*
 * Runs a two-step setup on a gesture grid in input mode. The first drawing is kept in mFirstCode,
 * and a second drawing that matches it is saved through sp. A short or mismatched drawing flashes
 * red for 500 ms and returns to step one. Each path that keeps the screen open calls
 * clearDrawlineState, because the line layer stays locked after every stroke until then.
 */
package com.garsatro.kusan.shankupersonal.login;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置手势密码：至少连接4个点，再绘制一次确认，两次一致则保存并关闭
 */
public class GestureEditActivity extends BaseActivity {
    /**
     * Compared with the code's length, which equals the number of points joined, since each point
     * adds one digit.
     */
    private static final int MIN_POINTS = 4;

    private TextView mTextTip;
    private GestureContentView mGestureContentView;
    /**
     * A null value means the first drawing is still expected, and it is reset to null after a
     * mismatch.
     */
    private String mFirstCode;

    @Override
    protected void initData() {
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_gesture_edit);
        setTitle("设置手势密码");
        mTextTip = (TextView) findViewById(R.id.text_tip);
        // Verify mode is off, so the password argument is not used and only onGestureCodeInput
        // fires; the two check callbacks stay empty.
        mGestureContentView = new GestureContentView(this, false, "",
                new GestureDrawline.GestureCallBack() {
                    @Override
                    public void onGestureCodeInput(String inputCode) {
                        if (mFirstCode == null) {
                            if (inputCode.length() < MIN_POINTS) {
                                mTextTip.setText("最少连接4个点，请重新绘制");
                                mGestureContentView.clearDrawlineState(500L);
                            } else {
                                mFirstCode = inputCode;
                                mTextTip.setText("请再次绘制解锁图案");
                                // With a delay of 0 the grid clears at once, without a red flash,
                                // ready for the confirming stroke.
                                mGestureContentView.clearDrawlineState(0L);
                            }
                        } else if (inputCode.equals(mFirstCode)) {
                            // The grid is left locked here because the screen finishes immediately
                            // afterwards.
                            sp.setLoginPassword(inputCode);
                            showToast("手势密码设置成功");
                            finish();
                        } else {
                            // Goes back to step one, so the user must draw a new first pattern,
                            // not just try the confirmation again.
                            mFirstCode = null;
                            mTextTip.setText("与上一次绘制不一致，请重新绘制");
                            mGestureContentView.clearDrawlineState(500L);
                        }
                    }

                    @Override
                    public void checkedSuccess() {
                    }

                    @Override
                    public void checkedFail() {
                    }
                });
        // The layout activity_gesture_edit must contain a FrameLayout with the id
        // gesture_container.
        mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
    }
}
