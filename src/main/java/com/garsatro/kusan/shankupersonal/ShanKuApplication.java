/*
 * Keeps one process-wide instance that other code reaches through getInstance, together with the
 * session values and a flag telling whether the gesture check screen is up. onCreate sets up
 * activity lifecycle tracking and the image loader with default settings before any screen uses
 * them.
 */
package com.garsatro.kusan.shankupersonal;

import android.app.Application;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：登录状态（token、柜机ID、昵称）只保存在内存中，进程重启后需手势验证重新获取token。
 */
public class ShanKuApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until Android has created the Application
     * object.
     */
    private static ShanKuApplication instance;

    private String token;
    private String cabinetId;
    private String nickname;
    /**
     * Read by BaseFragmentActivity.onRestart so a second gesture screen is not opened while one is
     * already showing.
     */
    private boolean isGestureVerifyShowing;

    public static ShanKuApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // BaseActivity.onStop 依靠它判断应用是否已进入后台
        registerActivityLifecycleCallbacks(new LifecycleHandler());
        // ImageLoader must be initialised once before any display call, and doing it here covers
        // every screen.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * 本机标识，每个请求都以meid上传
     */
    public String getDeviceId_2() {
        // Read from Settings.Secure on each call and not cached here.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCabinetId() {
        return cabinetId;
    }

    public void setCabinetId(String cabinetId) {
        this.cabinetId = cabinetId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isGestureVerifyShowing() {
        return isGestureVerifyShowing;
    }

    public void setIsGestureVerifyShowing(boolean isGestureVerifyShowing) {
        this.isGestureVerifyShowing = isGestureVerifyShowing;
    }
}
