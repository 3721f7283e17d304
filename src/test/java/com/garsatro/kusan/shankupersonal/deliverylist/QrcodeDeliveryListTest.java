/*
 * Tests pickup by locker code. A code scanned in CaptureActivity opens QrcodeDeliveryListActivity,
 * which lists that locker's parcels, and tapping a row opens its box. LockerBackend records each
 * opening as a "locker/box" entry, which the tests read back through backend.openings(). Further
 * tests cover a tap on a parcel another screen already took, and the locker id that
 * ShanKuApplication holds being cleared five minutes after the last request, which turns a later
 * pull into a prompt to scan again.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import static com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListTest.click;
import static com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListTest.list;
import static com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListTest.row;
import static com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zxing.activity.CaptureActivity;
import com.zxing.activity.CaptureTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

public class QrcodeDeliveryListTest extends ScreenTestBase {

    @Test
    public void scannedLockerListsItsParcelsAndATapOpensTheBox() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_msg_tab_ll);
        ViewPager pages = main.findViewById(R.id.delivery_viewpager);
        // The pending page must be loaded before the pickup, so the later reload can show it
        // dropping from 3 rows to 2.
        waitFor(() -> rows(list(pages, 0)) == 3);
        tap(main, R.id.main_home_tab_ll);
        tap(main, R.id.home_icon_get_deposit_ll);
        CaptureActivity capture = startNext(main, CaptureActivity.class);
        // A locker code is CommonValue.BOX_QRCODE followed by the locker id.
        CaptureTest.showCode(capture, CommonValue.BOX_QRCODE + "SZ0001");
        ListView parcels = parcels(startNext(capture, QrcodeDeliveryListActivity.class));
        waitFor(() -> rows(parcels) == 2);
        assertEquals("派件人：13700002222", row(parcels, 0, R.id.delivery_listitem_name_txt));

        click(parcels, 0);
        // Other dialogs can be the latest one first, so the wait holds until the latest dialog has
        // the box text view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.delivery_dialog_txt) != null);
        Dialog opened = ShadowDialog.getLatestDialog();
        assertEquals("07号箱已开启，请取包裹", ((TextView) opened.findViewById(R.id.delivery_dialog_txt)).getText().toString());
        // The parcel that was taken leaves the list, going from 2 rows to 1.
        waitFor(() -> rows(parcels) == 1);
        assertEquals("派件人：13600001111", row(parcels, 0, R.id.delivery_listitem_name_txt));
        opened.findViewById(R.id.delivery_dialog_already_done_reopen).performClick();
        // The reopen button opens the same box a second time, which adds the "again" entry.
        waitFor(() -> backend.openings().size() == 2);
        assertEquals(Arrays.asList("SZ0001/A0107", "SZ0001/A0107 again"), backend.openings());
        opened.findViewById(R.id.delivery_dialog_already_done_btn).performClick();
        assertFalse(opened.isShowing());

        // Back on the Parcels tab a pull reloads the pending page; the history page has the parcel.
        tap(main, R.id.main_msg_tab_ll);
        // The pull goes to the pull-to-refresh view that holds the list, not to the ListView
        // itself.
        drag(pullable(list(pages, 0)), 0, 600);
        waitFor(() -> rows(list(pages, 0)) == 2);
        tap(main, R.id.delivery_history_txt);
        // The history page grows from 1 row to 2, and the parcel just taken is listed first.
        waitFor(() -> rows(list(pages, 1)) == 2);
        assertEquals("派件人：13700002222", row(list(pages, 1), 0, R.id.delivery_listitem_name_txt));
    }

    @Test
    public void aBoxThatDoesNotOpenIsToldInAToast() throws Exception {
        logIn("13812345678");
        // Sets the locker directly, as a scan would, so the screen can start without
        // CaptureActivity.
        ShanKuApplication.getInstance().setCabinetId("SZ0001");
        // Two screens list the same locker. The second one takes parcel 0 first, so the first
        // screen's row is out of date.
        ListView stale = parcels(start(QrcodeDeliveryListActivity.class));
        waitFor(() -> rows(stale) == 2);
        ListView other = parcels(start(QrcodeDeliveryListActivity.class));
        waitFor(() -> rows(other) == 2);
        click(other, 0);
        waitFor(() -> backend.openings().size() == 1);
        click(stale, 0);
        waitFor(() -> "该快件已被取出".equals(toast()));
        // The out-of-date tap shows a toast and records no second opening.
        assertEquals(1, backend.openings().size());
    }

    @Test
    public void theLockerIsForgottenFiveMinutesAfterTheLastRequest() throws Exception {
        logIn("13812345678");
        ShanKuApplication.getInstance().setCabinetId("SZ0001");
        QrcodeDeliveryListActivity pickup = start(QrcodeDeliveryListActivity.class);
        ListView parcels = parcels(pickup);
        waitFor(() -> rows(parcels) == 2);
        // After 4 minutes the pull restarts the timer. Another 4 minutes is only 4 since the last
        // request, so the id is kept, and 1 more minute reaches 5 and clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        drag(pullable(parcels), 0, 600);
        waitFor(() -> rows(parcels) == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("SZ0001", ShanKuApplication.getInstance().getCabinetId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(ShanKuApplication.getInstance().getCabinetId());

        // With no locker id left, the pull shows the rescan question instead of loading.
        drag(pullable(parcels), 0, 600);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您扫描的快递柜二维码已超时，是否重新扫码？", shadowOf(ask).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The pull must end even though nothing was loaded.
        assertFalse("the pull never ends", ((PullToRefreshListView) pickup.findViewById(R.id.qrcode_delivery_listview)).isRefreshing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the scanner with mode 2. The default of -1 means a missing
        // extra fails the check.
        assertEquals(2, startNext(pickup, CaptureActivity.class).getIntent().getIntExtra("mode", -1));
    }

    private static ListView parcels(QrcodeDeliveryListActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.qrcode_delivery_listview)).getRefreshableView();
    }

    private static View pullable(ListView list) {
        // The list's grandparent is the view that handles the pull gesture.
        return (View) list.getParent().getParent();
    }
}
