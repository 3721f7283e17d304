/*
 * Robolectric tests of the user-centre tab in `MainActivity` and the screens it opens: profile,
 * address list and feedback. They check what the tab shows for a logged-in number, how feedback is
 * sent or refused, and how a new address takes its region and postal code from the three-wheel
 * pop-up. `turn` imitates a finger on a `NumberPicker`, so the wheels' dependent lists update. The
 * `text` helper can search the whole window or only one part of it, for titles that appear more
 * than once.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UserCenterTest extends ScreenTestBase {

    @Test
    public void userCentreShowsTheUserAndOpensItsEntries() throws Exception {
        logIn("13812345678");
        // The photo URL is stored before the main screen starts, so the user centre finds it when
        // it loads.
        SettingSP.getInstance(RuntimeEnvironment.getApplication()).setUserPhoto("http://osm.lockerco.example:9092/files/logo_shunfeng.png");
        MainActivity main = userCentre();
        // `common_title_txt` can occur in more than one part of the window, so the lookup is
        // limited to the parent of the user header.
        assertEquals("我的", text(main, R.id.user_header_rl, R.id.common_title_txt));
        // With no nickname set, a placeholder is shown instead of an empty name.
        assertEquals("未设置昵称", text(main, 0, R.id.user_name_txt));
        assertEquals("13812345678", text(main, 0, R.id.user_num_txt));
        ImageView photo = (ImageView) main.findViewById(R.id.user_photo_img);
        // The photo loads asynchronously; a `RoundedDrawable` means the image loader has shown it
        // through its rounded displayer.
        waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        tap(main, R.id.user_profile_rl);
        // `getNextStartedActivity` takes the intent off the queue, so the later checks see only
        // the address and feedback starts.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // With no nickname, the profile screen is handed an empty nickname extra.
        assertEquals("", profile.getStringExtra("nickname"));
        tap(main, R.id.user_address_rl);
        assertEquals(AddressListActivity.class.getName(), nextStarted(main));
        tap(main, R.id.user_feedback_rl);
        assertEquals(FeedBackActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        logIn("13812345678");
        MainActivity main = userCentre();
        tap(main, R.id.user_feedback_rl);
        FeedBackActivity feedback = startNext(main, FeedBackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_input_edt)).setText("取件时柜门没有弹开");
        tap(feedback, R.id.feedback_commit_btn);
        // Sending finishes the screen later, so the test waits before checking the thank-you
        // toast.
        waitFor(feedback::isFinishing);
        assertEquals("感谢您的反馈", toast());
    }

    @Test
    public void emptyOrBlankFeedbackIsRefused() throws Exception {
        logIn("13812345678");
        FeedBackActivity feedback = start(FeedBackActivity.class);
        for (String text : new String[]{"", "   "}) {
            // Clearing toasts first stops the second pass from passing on the first pass's toast.
            ShadowToast.reset();
            ((EditText) feedback.findViewById(R.id.feedback_input_edt)).setText(text);
            tap(feedback, R.id.feedback_commit_btn);
            assertEquals("请填写您的反馈内容", toast());
        }
        // Neither the empty nor the blank text may close the screen.
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void newAddressTakesTheRegionAndPostalCodeFromTheWheel() throws Exception {
        logIn("13812345678");
        MainActivity main = userCentre();
        tap(main, R.id.user_address_rl);
        AddressListActivity list = startNext(main, AddressListActivity.class);
        ListView listView = (ListView) list.findViewById(R.id.address_listview);
        // Exactly one footer, the add-address row, sits after the list items; its adapter position
        // is therefore the last one.
        assertEquals(1, listView.getFooterViewsCount());
        View footer = listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
        // The footer needs its own click listener, since `performClick` on it returns false
        // otherwise.
        assertTrue(footer.performClick());
        ModifyAddressActivity address = startNext(list, ModifyAddressActivity.class);

        tap(address, R.id.address_wheel_txt);
        WheelPopWindow wheel = (WheelPopWindow) shadowOf(address.getApplication()).getLatestPopupWindow();
        assertTrue(wheel.isShowing());
        View content = wheel.getContentView();
        NumberPicker province = (NumberPicker) content.findViewById(R.id.wheel_province);
        NumberPicker city = (NumberPicker) content.findViewById(R.id.wheel_city);
        NumberPicker district = (NumberPicker) content.findViewById(R.id.wheel_district);
        // Moving the province wheel to index 1 must reset the city and district wheels to that
        // province's entries.
        turn(province, 1);
        assertEquals("广州市", city.getDisplayedValues()[city.getValue()]);
        assertEquals("越秀区", district.getDisplayedValues()[district.getValue()]);
        turn(city, 1);
        // After the city moves to index 1, the district wheel holds two entries (max value 1, plus
        // one).
        assertEquals(2, district.getMaxValue() + 1);
        turn(district, 1);
        assertTrue(content.findViewById(R.id.wheel_confirm_btn).performClick());
        assertFalse(wheel.isShowing());
        // Confirming joins province, city and district with single spaces in the address field and
        // fills in the postal code.
        assertEquals("广东省 深圳市 南山区", ((TextView) address.findViewById(R.id.address_wheel_txt)).getText().toString());
        assertEquals("518052", ((EditText) address.findViewById(R.id.address_code_edt)).getText().toString());

        tap(address, R.id.common_title_save_txt);
        // Saving finishes the editor at once, with no wait.
        assertTrue(address.isFinishing());
    }

    /** Turns a wheel as a user would: setValue does not notify, so the change goes to the picker's listener. */
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // `NumberPicker` offers no getter for its listener, so the private field is read by
        // reflection.
        NumberPicker.OnValueChangeListener listener = ReflectionHelpers.getField(picker, "mOnValueChangeListener");
        // A wheel with no listener just keeps the new value.
        if (listener != null) {
            listener.onValueChange(picker, old, value);
        }
    }

    /**
     * Starts the main screen and switches to the user tab.
     */
    private MainActivity userCentre() {
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_user_tab_ll);
        return main;
    }

    private static String text(MainActivity main, int parentOf, int id) {
        // A `parentOf` of 0 searches the whole window. Any other id searches within that view's
        // parent, so its siblings are found too; an id that is not present throws.
        View in = parentOf == 0 ? main.getWindow().getDecorView() : (View) main.findViewById(parentOf).getParent();
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
