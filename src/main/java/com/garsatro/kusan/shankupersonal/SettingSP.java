/*
 * Singleton wrapper over the private "setting" SharedPreferences file. It stores the phone number,
 * a per-number login password passed through Md5Utils.toMd5, a user photo string, a running status
 * and the last background time. Every setter writes through one shared Editor and commits
 * synchronously before returning. Passwords are keyed by the phone number stored at write time, so
 * setPhoneNum must come before setLoginPassword.
 */
package com.garsatro.kusan.shankupersonal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garsatro.kusan.shankupersonal.login.Md5Utils;

public class SettingSP {
	private static final String SP_SETTING = "setting";

	public static final String LOGIN_PASSWORD = "login_password";
	public static final String PHONE_NUM = "phone_num";
	public static final String USER_PHOTO = "user_photo";

	private static final String LOGIN_STATUS = "login_status";
	private static final String RUNNING_STATUS = "running_status";
	private static final String LAST_BACKGROUND_TIME = "last_background_time";

	public static final int LOGIN_STATUS_NULL = 0;
	public static final int LOGIN_STATUS_NORMAL = 1;
	public static final int LOGIN_STATUS_OTHER = 2;

	public static final int RUNNING_STATUS_NORMAL = 0;
	public static final int RUNNING_STATUS_BACK = 1;
	public static final int RUNNING_STATUS_PAUSE = 2;

	private static SettingSP instance = null;

	private Editor editor;
	private SharedPreferences sp;
	private Md5Utils md5;

	private SettingSP() {
	}

	private SettingSP(Context context) {
		sp = context.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
		editor = sp.edit();
		md5 = new Md5Utils();
	}

	/**
	 * The first caller's Context creates the instance, and later Context arguments are ignored.
	 */
	public static synchronized SettingSP getInstance(Context context) {
		if (instance == null) {
			instance = new SettingSP(context);
		}
		return instance;
	}

	public void setRunningStatus(int runningBackground) {
		editor.putInt(RUNNING_STATUS, runningBackground);
		editor.commit();
	}

	public int getRunningStatus() {
		return sp.getInt(RUNNING_STATUS, RUNNING_STATUS_NORMAL);
	}

	public long getLastBackgroundTime() {
		return sp.getLong(LAST_BACKGROUND_TIME, 0L);
	}

	public void setLastBackgroundTime(long time) {
		editor.putLong(LAST_BACKGROUND_TIME, time);
		editor.commit();
	}

	public void setLoginPassword(String psw) {
		// Example: with phone number 123 stored, the value goes under "login_password_123". With
		// no number stored, the key ends in a bare underscore.
		editor.putString(LOGIN_PASSWORD + "_" + getPhoneNum(),
				md5.toMd5(psw, ""));
		editor.commit();
	}

	public String getLoginPassword(String num) {
		// Returns "" when nothing is stored for that number, and callers use TextUtils.isEmpty on
		// it to detect a missing login.
		return sp.getString(LOGIN_PASSWORD + "_" + num, "");
	}

	public void setPhoneNum(String phoneNum) {
		editor.putString(PHONE_NUM, phoneNum);
		editor.commit();
	}

	public String getPhoneNum() {
		return sp.getString(PHONE_NUM, "");
	}

	public void setUserPhoto(String userPhoto) {
		editor.putString(USER_PHOTO, userPhoto);
		editor.commit();
	}

	public String getUserPhoto() {
		return sp.getString(USER_PHOTO, "");
	}

}
