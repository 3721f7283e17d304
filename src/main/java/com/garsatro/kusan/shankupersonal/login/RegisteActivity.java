/*
 * Runs a phone-number login screen where the user asks for an SMS-style verification code and then
 * submits it. assignViews prefills the number field, using curNum (set in initData) when
 * sp.getPhoneNum() is empty. The code button or refresh area validates the number, posts
 * "getverificationcode" tagged ACTION_CODE and restarts a 60-second TimeCount. The confirm button
 * posts "appuserlogin" tagged ACTION_REGISTE. Replies come back through analysisJson, handleNull
 * and handleError, which use the action tag to decide whether to store the token or undo the
 * countdown state.
 */
package com.garsatro.kusan.shankupersonal.login;

import android.content.Context;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteActivity extends BaseActivity implements View.OnClickListener {

	private static final int ACTION_CODE = 0;
	private static final int ACTION_REGISTE = 1;
	private EditText numEdt;
	private Button clearBtn, codeBtn, ensureBtn;
	private EditText codeEdt;
	/**
	 * Shared by onClick, handleNull and handleError; each restart cancels the current instance
	 * before replacing it.
	 */
	private TimeCount timer;
	private TextView timerTxt;
	private RelativeLayout closeRL, refreshRL;
	private String curNum;

	@Override
	protected void initData() {
		// 参数是，总时间，间隔时间
		timer = new TimeCount(60 * 1000, 1000);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		curNum = tm.getLine1Number();

	}

	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_registe);
		numEdt = (EditText) findViewById(R.id.registe_num_edt);
		clearBtn = (Button) findViewById(R.id.registe_clear_btn);
		codeBtn = (Button) findViewById(R.id.registe_code_btn);
		codeEdt = (EditText) findViewById(R.id.registe_code_edt);
		ensureBtn = (Button) findViewById(R.id.registe_ensure_btn);
		closeRL = (RelativeLayout) findViewById(R.id.registe_close_rl);
		timerTxt = (TextView) findViewById(R.id.registe_timer_txt);
		refreshRL = (RelativeLayout) findViewById(R.id.registe_refresh_rl);
		numEdt.addTextChangedListener(new MyTextWatcher());
		refreshRL.setOnClickListener(this);
		closeRL.setOnClickListener(this);
		codeBtn.setOnClickListener(this);
		ensureBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		if (!TextUtils.isEmpty(sp.getPhoneNum())) {
			numEdt.setText(sp.getPhoneNum());
		} else {
			numEdt.setText(curNum);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == clearBtn) {
			numEdt.setText("");
		} else if (v == closeRL) {
			finish();
		} else if (v == codeBtn || v == refreshRL) {
			String num = numEdt.getText().toString();
			if (TextUtils.isEmpty(num)) {
				showToast("请输入手机号");
			} else if (!verifyPhone(num)) {
				showToast("请正确填写手机号");
			} else {
				// Swaps the request button for the code field and countdown; refreshRL is hidden
				// until TimeCount.onFinish shows it again.
				codeBtn.setVisibility(View.GONE);
				refreshRL.setVisibility(View.INVISIBLE);
				codeEdt.setVisibility(View.VISIBLE);
				codeEdt.setText("");
				timerTxt.setVisibility(View.VISIBLE);

				HttpClient client = HttpClient.getInstance();
				RequestParams params = new RequestParams();
				params.put("phone", num);
				params.put("meid", ShanKuApplication.getInstance()
						.getDeviceId_2());
				client.post("getverificationcode", params, this, ACTION_CODE);

				// Cancelling first stops an earlier countdown from still ticking into timerTxt
				// alongside the new one.
				timer.cancel();
				timer = new TimeCount(60 * 1000, 1000);
				timer.start();
				codeEdt.setFocusable(true);
				codeEdt.setFocusableInTouchMode(true);
				codeEdt.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) codeEdt
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(codeEdt, 0);
			}
		} else if (v == ensureBtn) {
			// Only emptiness is checked here; verifyPhone runs only on the code-request path.
			String num = numEdt.getText().toString();
			String code = codeEdt.getText().toString();
			if (TextUtils.isEmpty(num)) {
				showToast("请输入手机号");
			} else if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
			} else {

				showProgressDialog();
				HttpClient client = HttpClient.getInstance();
				RequestParams params = new RequestParams();
				params.put("phone", num);
				params.put("code", code);
				params.put("meid", ShanKuApplication.getInstance()
						.getDeviceId_2());
				client.post("appuserlogin", params, this, ACTION_REGISTE);
			}
		}
	}

	/* 定义一个倒计时的内部类 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			// Constructor for the countdown; every caller passes a one-second interval, so onTick
			// fires about once per second.
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the seconds label is hidden and refreshRL becomes clickable
			// to request another code.
			timerTxt.setVisibility(View.INVISIBLE);
			refreshRL.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division shows whole seconds, e.g. 59500 ms left displays "59".
			timerTxt.setText(millisUntilFinished / 1000 + "");

		}
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is shown only while the number field has text.
			if (TextUtils.isEmpty(numEdt.getText().toString())) {
				clearBtn.setVisibility(View.GONE);
			} else {
				clearBtn.setVisibility(View.VISIBLE);
			}
			if (numEdt.getText().toString().length() > 11) {
				showToast("您输入的手机号超出长度了哦");
			}
		}

	}

	@Override
	protected void reloadData() {

	}

	private boolean verifyPhone(String phone) {
		// Accepts exactly 11 digits: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more
		// digits. For example "13800000000" matches, while "12800000000" and the 10-digit
		// "1380000000" do not.
		Pattern p = Pattern.compile("^1[34578]\\d{9}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	@Override
	protected void analysisJson(JSONObject obj, int action)
			throws JSONException {
		switch (action) {
		case ACTION_REGISTE:
			// getString throws JSONException if "token" is absent; an empty token leaves the
			// screen open with nothing stored.
			String token = obj.getString("token");
			if (!TextUtils.isEmpty(token)) {
				ShanKuApplication.getInstance().setToken(token);
				sp.setPhoneNum(numEdt.getText().toString());
				// The number is saved first. Then GestureEditActivity is opened only when no login
				// password exists for this number, and the screen closes either way.
				if (TextUtils.isEmpty(sp.getLoginPassword(numEdt.getText()
						.toString()))) {
					gotoActivity(GestureEditActivity.class);
				}
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void handleNull(String errorMessage, int action) {
		showToast(errorMessage);
		// On a failed code request the countdown is stopped and the request button comes back, so
		// the user can try again.
		if (action == ACTION_CODE) {
			timer.cancel();
			// 设置显示
			codeBtn.setVisibility(View.VISIBLE);
			codeEdt.setVisibility(View.INVISIBLE);
			timerTxt.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void handleError(JSONObject obj, int action) throws JSONException {
		showToast("" + obj.get("message"));

		if (action == ACTION_CODE) {

			if (obj.has("data")) {
				// The count in "data" is taken as seconds already elapsed. The new countdown
				// covers the rest of the minute, e.g. data 20 gives 60000 − 20000 = 40000 ms.
				int time = obj.getInt("data");
				// 参数是，总时间，间隔时间
				timer.cancel();
				timer = new TimeCount(60 * 1000 - time * 1000, 1000);
				timer.start();
			} else {
				timer.cancel();
				// 设置显示
				codeBtn.setVisibility(View.VISIBLE);
				codeEdt.setVisibility(View.INVISIBLE);
				timerTxt.setVisibility(View.INVISIBLE);
			}
		}

	}
}
