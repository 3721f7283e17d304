/*
 * Single-field editor, used here for the nickname. initData reads the title and old value from the
 * launching intent, and assignViews depends on them, so it must run after. Save either skips the
 * request when the trimmed text equals the old value or posts it to the nickname endpoint; both
 * paths end in done, which stores the nickname in the application, returns it with result code 200
 * and finishes. Cancel finishes with no result set, and the clear button empties the field.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyEditActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra keys a caller uses to pass the screen title and the current value.
     */
    public static final String TITLE = "title";
    public static final String OLD_VALUE = "old_value";

    private String title;
    private String oldValue;
    private TextView saveTxt;
    private TextView cancelTxt;
    private Button clearBtn;
    private EditText inputEdt;
    /**
     * The launching intent is kept and reused as the result intent, so the returned data still
     * carries the title and old-value extras.
     */
    private Intent intent;

    @Override
    protected void initData() {
        intent = getIntent();
        title = intent.getStringExtra(TITLE);
        oldValue = intent.getStringExtra(OLD_VALUE);
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_modify_edit);
        setTitle(title);
        // The back area is hidden, leaving Save and Cancel as the ways out from the title bar.
        findViewById(R.id.common_title_back_rl).setVisibility(View.INVISIBLE);
        saveTxt = (TextView) findViewById(R.id.common_title_save_txt);
        cancelTxt = (TextView) findViewById(R.id.common_title_cancel_txt);
        saveTxt.setVisibility(View.VISIBLE);
        cancelTxt.setVisibility(View.VISIBLE);
        saveTxt.setOnClickListener(this);
        cancelTxt.setOnClickListener(this);
        inputEdt = (EditText) findViewById(R.id.modify_edt);
        inputEdt.setText(oldValue);
        clearBtn = (Button) findViewById(R.id.modify_clear_btn);
        clearBtn.setOnClickListener(this);
        // The watcher is added after setText, so the clear button's starting visibility comes from
        // the layout rather than from the old value.
        inputEdt.addTextChangedListener(new MyTextWatcher());
    }

    @Override
    public void onClick(View v) {
        if (v == saveTxt) {
            String nickname = inputEdt.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)){
                showToast("请输入昵称");
            }else if(nickname.equals(oldValue)){
               done();
            }else {
                showProgressDialog();
                HttpClient client = HttpClient.getInstance();
                RequestParams params = new RequestParams();
                params.put("phone", sp.getPhoneNum());
                params.put("token", ShanKuApplication.getInstance().getToken());
                params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
                // Sends the trimmed text, as checked above and as done() stores it.
                params.put("nickname", nickname);
                client.post("editpersonalnickname", params, this,0);
            }
        }else if (v == cancelTxt) {
            finish();
        }else if (v == clearBtn) {
            inputEdt.setText("");
        }
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        done();
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        // The server message is shown and the screen stays open so the user can try again.
        showToast(obj.getString("message") + "");
    }

    @Override
    protected void reloadData() {

    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the field itself rather than s; both hold the same text, so the button hides
            // exactly when the field is empty.
            if (TextUtils.isEmpty(inputEdt.getText().toString()))
                clearBtn.setVisibility(View.GONE);
            else
                clearBtn.setVisibility(View.VISIBLE);
        }

    }

    /*
     * 触发完成事件
     */
    private void done(){
        // Stores and returns the trimmed field text; the caller reads it under
        // ProfileActivity.VALUE.
        String nickname = inputEdt.getText().toString().trim();
        ShanKuApplication.getInstance().setNickname(nickname);
        intent.putExtra(ProfileActivity.VALUE, nickname);
        setResult(200, intent);
        finish();
    }
}
