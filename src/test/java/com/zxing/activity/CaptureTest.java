/*
 * Robolectric tests of what `CaptureActivity` does with a decoded code, depending on which screen
 * opened it. The pickup tile accepts only locker codes. The home scan button sends locker codes to
 * the delivery list, web links to `WebViewActivity` and anything else to the courier list. The
 * tracking screen treats every code as a waybill. `showCode` renders text as a QR code into a
 * camera preview frame and hands it to the preview callback, so decoding runs just as for a real
 * frame. `pressBack` sends a full back key press so the web screen's history handling can be
 * checked.
 */
package com.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.deliverylist.QrcodeDeliveryListActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.widget.CacheWebView;
import com.garsatro.kusan.shankupersonal.frame.widget.WebViewActivity;
import com.garsatro.kusan.shankupersonal.home.logisitcs.ExpCompanyListActivity;
import com.garsatro.kusan.shankupersonal.home.logisitcs.QueryMainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;

public class CaptureTest extends ScreenTestBase {
    /**
     * A locker code is the `BOX_QRCODE` prefix followed by the cabinet id; the tests expect the
     * prefix stripped, leaving "SZ0001".
     */
    private static final String LOCKER = CommonValue.BOX_QRCODE + "SZ0001";

    @Test
    public void pickupTileScannerTakesOnlyALockerCode() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.home_icon_get_deposit_ll);
        CaptureActivity capture = startNext(main, CaptureActivity.class);

        // An all-white frame decodes to nothing: no screen starts and no toast shows.
        showCode(capture, null);
        assertNull(nextStarted(capture));
        assertNull(toast());
        // From the pickup tile, a web link is refused with a toast, and the scanner stays open for
        // another try.
        showCode(capture, "http://www.lockerco.example/news");
        assertEquals("请扫描快递柜上的二维码", toast());
        assertNull(nextStarted(capture));
        assertFalse(capture.isFinishing());

        showCode(capture, LOCKER);
        // A locker code stores the cabinet id before the delivery list opens, and the scanner
        // finishes.
        assertEquals("SZ0001", ShanKuApplication.getInstance().getCabinetId());
        startNext(capture, QrcodeDeliveryListActivity.class);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void scanButtonTellsLockersFromWaybillsAndTrackingScansOnlyWaybills() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.home_zxing_btn);
        CaptureActivity capture = startNext(main, CaptureActivity.class);
        showCode(capture, "SF1001234567");
        // A code without the locker prefix from the home scan button opens the courier list, with
        // the whole text as "postid".
        assertEquals("SF1001234567", startNext(capture, ExpCompanyListActivity.class).getIntent().getStringExtra("postid"));

        // The tracking screen's scanner (mode 1) reads every code as a waybill number.
        tap(main, R.id.home_icon_logisitcs_ll);
        QueryMainActivity query = startNext(main, QueryMainActivity.class);
        tap(query, R.id.query_zxing_btn);
        capture = startNext(query, CaptureActivity.class);
        showCode(capture, LOCKER);
        assertEquals(LOCKER, startNext(capture, ExpCompanyListActivity.class).getIntent().getStringExtra("postid"));
        // In tracking mode even the locker code is passed whole as a waybill number, and no
        // cabinet id is stored.
        assertNull(ShanKuApplication.getInstance().getCabinetId());

        tap(main, R.id.home_zxing_btn);
        capture = startNext(main, CaptureActivity.class);
        showCode(capture, LOCKER);
        startNext(capture, QrcodeDeliveryListActivity.class);
        assertEquals("SZ0001", ShanKuApplication.getInstance().getCabinetId());
    }

    @Test
    public void scannedWebLinkOpensInTheCachedWebViewAndBackWalksItsHistory() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.home_zxing_btn);
        CaptureActivity capture = startNext(main, CaptureActivity.class);
        String link = "https://www.lockerco.example/news";
        showCode(capture, link);
        WebViewActivity web = startNext(capture, WebViewActivity.class);
        assertEquals("扫描结果", ((TextView) web.findViewById(R.id.common_title_txt)).getText().toString());
        CacheWebView page = (CacheWebView) ((ViewGroup) web.findViewById(R.id.web_containerRL)).getChildAt(0);
        ShadowWebView shadow = shadowOf(page);
        // The page is the first child of the container, and the scanned link is the URL it loads.
        assertEquals(link, shadow.getLastLoadedUrl());

        // Two history entries allow exactly one `goBack`. After it, only one entry is left, so the
        // second back closes the screen instead of calling `goBack` again.
        shadow.pushEntryToHistory(link);
        shadow.pushEntryToHistory(link + "/1");
        pressBack(web);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        pressBack(web);
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(web.isFinishing());
    }

    /** Hands the camera a preview frame (NV21) whose picture holds the text as a QR code, or nothing. */
    public static void showCode(CaptureActivity capture, String text) throws Exception {
        // The camera is a private field with no accessor, so it is read by reflection.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width × height luma bytes followed by half as many chroma bytes; for
        // example, 640 × 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 0xff makes an all-white picture; with no text, that is the whole frame.
        Arrays.fill(frame, (byte) 0xff);
        // The code is encoded at the preview size, so it covers the whole frame.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int i = 0; code != null && i < size.width * size.height; i++) {
            // Only the luma part is written: byte i is column i % width and row i / width, so with
            // width 640, i = 641 is (1, 1). Dark modules become 0, or black.
            frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 0xff;
        }
        // Hands the frame to whatever preview callback the activity registered.
        shadowOf(camera).invokePreviewCallback(frame);
        // Runs tasks posted to the main thread, so started screens and toasts are in place before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        // `Activity` starts tracking back on key down and acts on key up, so both events are
        // needed for one press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
