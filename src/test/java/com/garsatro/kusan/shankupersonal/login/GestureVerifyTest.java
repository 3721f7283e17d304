/*
 * Checks the unlock screen that appears when a gesture is stored but no token is held.
 * lockedAfterRestart logs in and then clears the token, which sends a tab that needs a login to
 * GestureVerifyActivity. One test unlocks with the stored gesture and gets a new token. The other
 * draws a wrong pattern and then signs out through the other-account dialog.
 */
package com.garsatro.kusan.shankupersonal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GestureVerifyTest extends ScreenTestBase {
    private static final String PHONE = "13812345678";

    @Test
    public void storedGestureFetchesANewTokenAfterARestart() throws Exception {
        // The old token is kept so the new token can be shown to differ from it.
        String old = lockedAfterRestart();
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_msg_tab_ll);
        GestureVerifyActivity verify = startNext(main, GestureVerifyActivity.class);
        // The stored number is shown with its middle four digits masked.
        assertEquals("138****5678", ((TextView) verify.findViewById(R.id.text_phone_number)).getText().toString());
        drawGesture((ViewGroup) verify.findViewById(R.id.gesture_container), GESTURE);
        // A matching gesture fetches a fresh token from the back end, after which the unlock
        // screen finishes.
        waitFor(verify::isFinishing);
        String token = ShanKuApplication.getInstance().getToken();
        assertTrue(token.length() > 0);
        assertNotEquals(old, token);

        tap(main, R.id.main_msg_tab_ll);
        // Once unlocked, the same tab switches the pager in place to page 1 instead of starting a
        // screen.
        assertEquals(null, nextStarted(main));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void wrongPatternIsRefusedAndOtherAccountSignsOut() throws Exception {
        lockedAfterRestart();
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_user_tab_ll);
        GestureVerifyActivity verify = startNext(main, GestureVerifyActivity.class);
        drawGesture((ViewGroup) verify.findViewById(R.id.gesture_container), "1236");
        assertEquals("密码错误", ((TextView) verify.findViewById(R.id.text_tip)).getText().toString());
        // A wrong pattern only shows a tip, and the unlock screen stays open for another try.
        assertFalse(verify.isFinishing());

        tap(verify, R.id.text_other_account);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's positive button posted, which clears the stored phone and the
        // token and finishes both screens.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SettingSP.getInstance(main).getPhoneNum());
        assertEquals("", ShanKuApplication.getInstance().getToken());
        assertTrue(main.isFinishing());
        assertTrue(verify.isFinishing());
        // The main screen is started afresh and, with no account, sends the user straight to the
        // login screen.
        MainActivity reloaded = startNext(verify, MainActivity.class);
        startNext(reloaded, RegisteActivity.class);
    }

    /** Logged in with a gesture, then the process restarted: the token (kept in memory) is gone. */
    private String lockedAfterRestart() {
        logIn(PHONE);
        String token = ShanKuApplication.getInstance().getToken();
        ShanKuApplication.getInstance().setToken(null);
        return token;
    }
}
