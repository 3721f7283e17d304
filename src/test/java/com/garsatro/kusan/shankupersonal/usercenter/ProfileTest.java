/*
 * Robolectric tests of the profile screen, covering nickname edits, photo changes and the
 * large-photo view. Each test logs in a phone number, drives views by id and reads toasts and
 * stored settings. Robolectric records the intents an activity starts but never runs them, so the
 * camera, album, crop and nickname screens are answered by hand. For the camera, album and crop
 * screens that is `receiveResult`; for the nickname screen it is `returnResult`. `Media`,
 * registered before every test, answers media-store queries with the file named in its static
 * `path`, which the album test sets before starting the screen.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.login.GestureEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ProfileTest extends ScreenTestBase {

    @Before
    public void setUpMediaStore() {
        // Runs before each test, so any query on `MediaStore.AUTHORITY` made by the screens
        // reaches `Media` instead of finding no provider.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void newNicknameIsSentAndShownInProfileAndUserCentre() throws Exception {
        logIn("13812345678");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tap(main, R.id.main_user_tab_ll);
        tap(main, R.id.user_profile_rl);
        ProfileActivity profile = startNext(main, ProfileActivity.class);
        assertEquals("个人信息", text(profile, R.id.common_title_txt));
        assertEquals("13812345678", text(profile, R.id.profile_num_txt));

        // The first save is a single space, which must be refused with a toast while the edit
        // screen stays open.
        ModifyEditActivity edit = editNickname(profile);
        setNickname(edit, " ");
        assertEquals("请输入昵称", toast());
        assertFalse(edit.isFinishing());
        setNickname(edit, "小明");
        // A valid nickname does not close the screen at once, so the test polls until it is
        // finishing before reading its result.
        waitFor(edit::isFinishing);
        // The finished edit screen's result never reaches `ProfileActivity` on its own under
        // Robolectric; it is replayed so the profile row can show the new name.
        returnResult(profile, edit);
        assertEquals("小明", text(profile, R.id.profile_name_txt));

        edit = editNickname(profile);
        // Reopening the editor must prefill the current nickname, not an empty field.
        assertEquals("小明", text(edit, R.id.modify_edt));
        setNickname(edit, "小明");
        // Saving an unchanged nickname finishes right away, with no wait, and with result code 200
        // rather than `RESULT_OK` (-1).
        assertTrue(edit.isFinishing());
        assertEquals(200, shadowOf(edit).getResultCode());

        // Cycling the main activity through restart and resume is what lets the user centre pick
        // up the nickname changed on another screen.
        controller.pause().stop().restart().start().resume();
        assertEquals("小明", text(main, R.id.user_name_txt));
    }

    @Test
    public void cameraPhotoIsCroppedUploadedAndShownLarge() throws Exception {
        logIn("13812345678");
        ProfileActivity profile = start(ProfileActivity.class);
        Intent camera = choose(profile, R.id.pop_take_photo_btn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result below carries no data, so the shot must already sit at the path the
        // crop request is expected to point to; the test writes it first.
        File shot = new File(Environment.getExternalStorageDirectory() + "/DCIM/head.png");
        try (InputStream in = getClass().getResourceAsStream("/logo_shunfeng.png")) {
            Files.copy(in, shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(shot), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The cropped picture arrives as a bitmap in the "data" extra; its 300 x 300 size is
        // checked again at the end as the large image's width.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Progress shows while the upload runs and is hidden only after the success toast.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_photo_progress).getVisibility());
        waitFor(() -> "头像已上传".equals(toast()));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_photo_progress).getVisibility());
        String url = SettingSP.getInstance(profile).getUserPhoto();
        // The stored URL carries the logged-in number 13812345678.
        assertEquals("http://osm.lockerco.example:9092/files/photo_13812345678_1.png", url);

        tap(profile, R.id.profile_photo_img);
        PopupWindow large = shadowOf(profile.getApplication()).getLatestPopupWindow();
        assertTrue(large instanceof ImageBrowserPopWindow && large.isShowing());
        View progress = large.getContentView().findViewById(R.id.pop_image_browser_progress);
        // The large view fills its image only after loading ends, so the width check must wait
        // until its progress is gone.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(300, large.getContentView().findViewById(R.id.pop_image_browser_img).getLayoutParams().width);

        large.dismiss();
        tap(profile, R.id.profile_redrawpass_rl);
        assertEquals(GestureEditActivity.class.getName(), nextStarted(profile));
    }

    @Test
    public void albumPictureTheBackEndRefusesLeavesThePhoto() throws Exception {
        logIn("13812345678");
        // `createNewFile` returns false if the file already exists, so a file left over from an
        // earlier run fails the test here.
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.png");
        assertTrue(empty.createNewFile());
        Media.path = empty.getPath();
        ProfileActivity profile = start(ProfileActivity.class);
        Intent album = choose(profile, R.id.pop_album_btn);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(profile).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A cancelled crop must not start an upload; the assertion's message is the failure text
        // shown if progress appears.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled crop uploads", View.INVISIBLE, profile.findViewById(R.id.profile_photo_progress).getVisibility());
        // An OK crop with no data must be refused with a toast, leaving the stored photo empty.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> "请选择头像图片".equals(toast()));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_photo_progress).getVisibility());
        assertEquals("", SettingSP.getInstance(profile).getUserPhoto());
    }

    /** The device's media store: scans leave file links as they are; every album picture is at {@link #path}. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test sets it before the activity queries; it keeps its value across later
         * tests in the same JVM.
         */
        static String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers every provider call with an empty bundle, whatever the method.
            return new Bundle();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets one row holding only `path`, whatever the URI or selection;
            // `MatrixCursor.addRow` throws `IllegalArgumentException` unless the projection has
            // exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports a PNG type.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the photo row's pop-up, taps one of its buttons and returns the intent it started for a result. */
    private Intent choose(ProfileActivity profile, int button) {
        // Tapping the photo row must open `TakePhotosPopWindow`; the button ids passed in belong
        // to its content view.
        tap(profile, R.id.profile_photo_rl);
        PopupWindow pop = shadowOf(profile.getApplication()).getLatestPopupWindow();
        assertTrue(pop instanceof TakePhotosPopWindow && pop.isShowing());
        // `performClick` returns true only when the button has a click listener, and the button
        // must also dismiss the pop-up.
        assertTrue(pop.getContentView().findViewById(button).performClick());
        assertFalse(pop.isShowing());
        // Takes the intent off Robolectric's queue of started-for-result intents, so a later call
        // sees only newer starts.
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    /**
     * Opens the editor from the name row and checks its title before handing it back.
     */
    private ModifyEditActivity editNickname(ProfileActivity profile) {
        tap(profile, R.id.profile_name_rl);
        ModifyEditActivity edit = startNext(profile, ModifyEditActivity.class);
        assertEquals("昵称", text(edit, R.id.common_title_txt));
        return edit;
    }

    /**
     * Types the text, then taps the title-bar save; it does not wait, so callers check the outcome
     * themselves.
     */
    private void setNickname(ModifyEditActivity edit, String nickname) {
        ((EditText) edit.findViewById(R.id.modify_edt)).setText(nickname);
        tap(edit, R.id.common_title_save_txt);
    }

    private static void returnResult(ProfileActivity profile, ModifyEditActivity edit) {
        // The edit screen's own starting intent tells Robolectric which request the result
        // answers; its recorded code and data are passed on unchanged.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or is not a `TextView`.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
