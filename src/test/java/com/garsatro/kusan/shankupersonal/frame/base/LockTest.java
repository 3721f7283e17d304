package com.garsatro.kusan.shankupersonal.frame.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.login.GestureVerifyActivity;
import com.garsatro.kusan.shankupersonal.login.RegisteActivity;
import com.garsatro.kusan.shankupersonal.message.MessageCenterActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The lock reads System.currentTimeMillis(): robolectric.properties instruments frame.base for it.
public class LockTest extends ScreenTestBase {
    private static final String PHONE = "13812345678";

    /**
     * Three minutes with no screen of the app visible locks with the gesture. Past twenty minutes
     * the gesture is asked for a result instead, so it can renew the token.
     */
    @Test
    public void mainLocksAfterThreeMinutesAwayAndAsksForATokenAfterTwenty() throws Exception {
        logIn(PHONE);
        String token = ShanKuApplication.getInstance().getToken();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // One second short of three minutes: nothing may start yet.
        away(main, Duration.ofMinutes(3).minusSeconds(1));
        assertNull(nextStarted(main.get()));

        away(main, Duration.ofMinutes(3));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GestureVerifyActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GestureVerifyActivity> verify = Robolectric.buildActivity(GestureVerifyActivity.class, intent).setup();
        assertFalse("取消 passes the lock", verify.get().findViewById(R.id.text_cancel).isShown());
        drawGesture((ViewGroup) verify.get().findViewById(R.id.gesture_container), GESTURE);
        assertTrue(verify.get().isFinishing());
        // Under twenty minutes the gesture only unlocks, and the token is kept as it was.
        assertEquals(token, ShanKuApplication.getInstance().getToken());
        verify.pause().stop().destroy();

        away(main, Duration.ofMinutes(21));
        ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(GestureVerifyActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Request code 2 and action 2 are the token-renewing form that unlockForResult expects.
        assertEquals(2, asked.requestCode);
        assertEquals(2, asked.intent.getIntExtra(GestureVerifyActivity.ACTION, 0));
    }

    @Test
    public void movingBetweenScreensIsNotLeavingAndOtherScreensLockToo() throws Exception {
        logIn(PHONE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get(), R.id.common_title_msg_rl);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // This follows Android's order: the old screen pauses, the new one comes up, then the old
        // one stops. Stopping main before messages is resumed would leave no screen visible, which
        // counts as leaving.
        main.pause();
        ActivityController<MessageCenterActivity> messages = Robolectric.buildActivity(MessageCenterActivity.class, intent).setup();
        main.stop();
        // Five minutes pass on the messages screen, more than the three that lock, yet main starts
        // nothing when it comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        messages.pause();
        main.restart().resume();
        messages.stop().destroy();
        assertNull(nextStarted(main.get()));

        tap(main.get(), R.id.common_title_msg_rl);
        // Built without setup, so main can pause before it comes up.
        messages = Robolectric.buildActivity(MessageCenterActivity.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        messages.setup();
        main.stop();
        // The screen that was left locks itself, and main, stopped underneath it, starts nothing.
        away(messages, Duration.ofMinutes(4));
        assertEquals(GestureVerifyActivity.class.getName(), nextStarted(messages.get()));
        assertNull(nextStarted(main.get()));
    }

    @Test
    public void timedOutTokenOpensTheGestureForAResultAndTheScreenReloads() throws Exception {
        logIn(PHONE);
        // This moves the back end's clock by 21 × 60000 ms = 21 minutes, so its token times out.
        // The device's clock stays, so no lock starts.
        backend.advanceClock(21 * 60000);
        MainActivity main = start(MainActivity.class);
        // The home page and the parcel list both ask before a gesture screen is up: each opens one.
        for (ShadowActivity.IntentForResult asked : askedForResult(main, 2)) {
            unlockForResult(main, asked);
        }
        // The count loads only after both gesture screens have renewed the token.
        waitFor(() -> "3".equals(((TextView) main.findViewById(R.id.home_num_txt)).getText().toString()));

        backend.advanceClock(21 * 60000);
        tap(main, R.id.common_title_msg_rl);
        MessageCenterActivity messages = startNext(main, MessageCenterActivity.class);
        unlockForResult(messages, askedForResult(messages, 1).get(0));
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.message_center_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
    }

    @Test
    public void usedOnAnotherDeviceAsksToLogInAgain() throws Exception {
        logIn(PHONE);
        backend.login(PHONE, "device-b");
        signOutFrom(MainActivity.class);

        // The first sign-out cleared phone and token, so the second screen needs a fresh login.
        logIn(PHONE);
        backend.login(PHONE, "device-b");
        signOutFrom(MessageCenterActivity.class);
    }

    /** The back end said 3: the screen opens gesture screens for a result. */
    private List<ShadowActivity.IntentForResult> askedForResult(Activity screen, int count) throws Exception {
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        // Each poll takes at most one started intent. A further one would carry the size past
        // count, after which the condition never holds.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null) {
                asked.add(next);
            }
            return asked.size() == count;
        });
        return asked;
    }

    /** The gesture screen with action 2, drawn, renews the token and hands 2 back to the screen. */
    private void unlockForResult(Activity screen, ShadowActivity.IntentForResult asked) throws Exception {
        assertEquals(2, asked.intent.getIntExtra(GestureVerifyActivity.ACTION, 0));
        ActivityController<GestureVerifyActivity> verify = Robolectric.buildActivity(GestureVerifyActivity.class, asked.intent).setup();
        drawGesture((ViewGroup) verify.get().findViewById(R.id.gesture_container), GESTURE);
        waitFor(verify.get()::isFinishing);
        assertEquals(2, shadowOf(verify.get()).getResultCode());
        verify.pause().stop().destroy();
        // The result is handed back by hand, because the gesture screen finishing does not reach
        // the screen that asked.
        shadowOf(screen).callOnActivityResult(asked.requestCode, 2, shadowOf(verify.get()).getResultIntent());
    }

    /** The back end said 2: confirmed, the phone is signed out and MainActivity reopens the login. */
    private void signOutFrom(Class<? extends Activity> cls) throws Exception {
        // Shown dialogs pile up across the test, so the new one is told apart by the count.
        int before = ShadowDialog.getShownDialogs().size();
        Activity screen = start(cls);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > before);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已在其他设备上使用，是否重新登录？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SettingSP.getInstance(screen).getPhoneNum());
        assertEquals("", ShanKuApplication.getInstance().getToken());
        assertTrue(screen.isFinishing());
        // The finishing screen starts MainActivity, which, with no phone stored, starts the login.
        startNext(startNext(screen, MainActivity.class), RegisteActivity.class);
    }

    /** No screen of the app visible for the time, then the user comes back to the screen. */
    private static void away(ActivityController<? extends Activity> screen, Duration time) {
        // Pause then stop hides the whole app. The looper's clock then runs forward by time before
        // the return.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        screen.restart().resume();
    }
}
