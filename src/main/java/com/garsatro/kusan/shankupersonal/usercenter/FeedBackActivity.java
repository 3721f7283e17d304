/*
 * Collects free-text feedback and posts it to the feedback endpoint. A click on the commit button
 * checks the trimmed text, shows a progress dialog and sends it with the stored phone number,
 * token and device id under action 0. analysisJson shows the reply's message and closes the
 * screen, while handleError and handleNull only show a toast and leave the user on the form.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
    private EditText inputEdt;
    private Button commitBtn;

    @Override
    protected void initData() {

    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_feed_back);
        setTitle("意见反馈");
        inputEdt = (EditText) findViewById(R.id.feedback_input_edt);
        commitBtn = (Button) findViewById(R.id.feedback_commit_btn);
        commitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String opinion = inputEdt.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected here without any request.
        if (TextUtils.isEmpty(opinion)){
            showToast("请填写您的反馈内容");
        }else {
            showProgressDialog();
            HttpClient client = HttpClient.getInstance();
            RequestParams params = new RequestParams();
            params.put("phone", sp.getPhoneNum());
            params.put("token", ShanKuApplication.getInstance().getToken());
            params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
            params.put("content", inputEdt.getText().toString().trim());
            // The activity itself is the callback, and action 0 is the only action this screen
            // uses.
            client.post("feedback", params, this,0);
        }
    }

    @Override
    public void onSuccessMethod(String obj, int action) {
        super.onSuccessMethod(obj, action);
    }

    @Override
    public void onFailureMethod(String obj, int action) {
        super.onFailureMethod(obj, action);
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        // Concatenating with an empty string turns the message value, whatever its JSON type, into
        // text for the toast.
        showToast(""+obj.get("message"));
        finish();
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        showToast(""+obj.get("message"));
    }

    @Override
    protected void reloadData() {

    }

}
