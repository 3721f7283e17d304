/*
 * Covers SMS-code login and gesture setup. logInFromParcelsTab enters the number, requests a code,
 * types the code the stub back end recorded and logs in, then returns the gesture setup screen
 * that opens next. Countdown checks advance the main looper and the back end's clock by the same
 * amount, because the back end counts the resend wait on its own clock.
 */
package com.garsatro.kusan.shankupersonal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class LoginTest extends ScreenTestBase {
    private static final String PHONE = "13812345678";

    @Test
    public void parcelsTabLogsInWithSmsCodeAndOpensGestureSetup() throws Exception {
        logInFromParcelsTab(Robolectric.buildActivity(MainActivity.class).setup());
    }

    @Test
    public void gestureSetupWantsFourPointsTwiceAlikeThenTabsOpen() throws Exception {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        GestureEditActivity edit = logInFromParcelsTab(mainScreen);
        ViewGroup grid = (ViewGroup) edit.findViewById(R.id.gesture_container);
        // Three points are too few; at least four must be joined.
        drawGesture(grid, "123");
        assertEquals("最少连接4个点，请重新绘制", text(edit, R.id.text_tip));
        // Half a second of main-looper time passes after each refused drawing before the next one
        // starts.
        idle(Duration.ofMillis(500));
        drawGesture(grid, GESTURE);
        assertEquals("请再次绘制解锁图案", text(edit, R.id.text_tip));
        // A second drawing that differs from the first drops both and asks for the first drawing
        // again, as the next two steps show.
        drawGesture(grid, "1236");
        assertEquals("与上一次绘制不一致，请重新绘制", text(edit, R.id.text_tip));
        idle(Duration.ofMillis(500));
        drawGesture(grid, GESTURE);
        assertEquals("请再次绘制解锁图案", text(edit, R.id.text_tip));
        drawGesture(grid, GESTURE);
        assertTrue(edit.isFinishing());
        assertEquals("手势密码设置成功", toast());
        // The gesture is saved under the phone number as its MD5 with an empty second argument,
        // once it has been drawn twice the same way.
        assertEquals(new Md5Utils().toMd5(GESTURE, ""), SettingSP.getInstance(edit).getLoginPassword(PHONE));

        // With a token and a gesture stored, neither tab starts another screen.
        tap(main, R.id.main_msg_tab_ll);
        tap(main, R.id.main_user_tab_ll);
        assertNull(nextStarted(main));
    }

    @Test
    public void registeRefusesBadNumbersResumesTheWaitAndShowsAWrongCode() throws Exception {
        RegisteActivity registe = start(RegisteActivity.class);
        tap(registe, R.id.registe_code_btn);
        assertEquals("请输入手机号", toast());
        ((EditText) registe.findViewById(R.id.registe_num_edt)).setText("1381234567");
        tap(registe, R.id.registe_code_btn);
        assertEquals("请正确填写手机号", toast());
        assertEquals(View.VISIBLE, registe.findViewById(R.id.registe_code_btn).getVisibility());

        ((EditText) registe.findViewById(R.id.registe_num_edt)).setText(PHONE);
        tap(registe, R.id.registe_code_btn);
        waitFor(() -> backend.lastCode(PHONE) != null);
        // Twenty seconds pass on both the device's clock and the back end's clock, so the two stay
        // in step.
        idle(Duration.ofSeconds(20));
        backend.advanceClock(20_000);
        registe.finish();
        // Opened again within the 60 s: the countdown goes on from the seconds the back end counts.
        registe = start(RegisteActivity.class);
        ((EditText) registe.findViewById(R.id.registe_num_edt)).setText(PHONE);
        tap(registe, R.id.registe_code_btn);
        // A second request within 60 s is refused, and the timer resumes from the back end's
        // remaining time: 60 − 20 = 40 s, with room for the time the calls take.
        waitFor(() -> "验证码已发送，请稍后再试".equals(toast()));
        int left = Integer.parseInt(text(registe, R.id.registe_timer_txt));
        assertTrue("" + left, left <= 40 && left > 30);
        // One second past the remaining time ends the countdown, which shows the refresh control
        // and hides the timer.
        idle(Duration.ofSeconds(left + 1));
        assertEquals(View.VISIBLE, registe.findViewById(R.id.registe_refresh_rl).getVisibility());
        assertEquals(View.INVISIBLE, registe.findViewById(R.id.registe_timer_txt).getVisibility());

        ((EditText) registe.findViewById(R.id.registe_code_edt)).setText("0");
        tap(registe, R.id.registe_ensure_btn);
        RegisteActivity shown = registe;
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(shown.isFinishing());
        assertTrue(ShanKuApplication.getInstance().getToken() == null);
    }

    /** From the Parcels tab with nothing stored: number, SMS code, login, gesture setup opens. */
    private GestureEditActivity logInFromParcelsTab(ActivityController<MainActivity> mainScreen) throws Exception {
        MainActivity main = mainScreen.get();
        tap(main, R.id.main_msg_tab_ll);
        RegisteActivity registe = startNext(main, RegisteActivity.class);
        // The login screen covers the main screen, which stops it and the home page's auto-scroll.
        mainScreen.pause().stop();
        ((EditText) registe.findViewById(R.id.registe_num_edt)).setText(PHONE);
        tap(registe, R.id.registe_code_btn);
        // Sending the code replaces the code button with the code field and starts a 60-second
        // countdown.
        waitFor(() -> backend.lastCode(PHONE) != null);
        assertEquals(View.VISIBLE, registe.findViewById(R.id.registe_code_edt).getVisibility());
        assertEquals(View.GONE, registe.findViewById(R.id.registe_code_btn).getVisibility());
        idle(Duration.ofSeconds(10));
        // Ten seconds into the 60-second countdown the timer shows 50.
        assertEquals("50", text(registe, R.id.registe_timer_txt));

        ((EditText) registe.findViewById(R.id.registe_code_edt)).setText(backend.lastCode(PHONE));
        tap(registe, R.id.registe_ensure_btn);
        waitFor(registe::isFinishing);
        assertTrue(ShanKuApplication.getInstance().getToken().length() > 0);
        assertEquals(PHONE, SettingSP.getInstance(registe).getPhoneNum());
        // A successful login finishes the login screen and starts gesture setup.
        return startNext(registe, GestureEditActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
