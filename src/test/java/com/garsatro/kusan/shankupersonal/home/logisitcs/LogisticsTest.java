/*
 * Drives the parcel-tracking screens under Robolectric: the home tile opens the query screen, a
 * waybill number leads to the company list, a company row opens the tracking timeline, and each
 * query lands in a history list on the query screen. openQuery keeps the query screen's
 * ActivityController so back can push it through a stop-and-resume cycle, as when the user returns
 * from another screen. companyList, open and track chain these steps for each test. rows, row and
 * count handle the pull-to-refresh wrapper. Row positions passed to row and open count the list's
 * header at position 0, so position 1 is the first company or step.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.frame.widget.SlideBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LogisticsTest extends ScreenTestBase {

    @Test
    public void tileNumberCompanyTrackingThenHistoryReopens() throws Exception {
        // The controller is kept, not just the activity, because the history checks below need the
        // query screen stopped and resumed.
        ActivityController<QueryMainActivity> query = openQuery();
        ExpCompanyListActivity companies = companyList(query.get(), "SF1001234567");
        ListView list = rows(companies, R.id.expcompany_listview);
        // The first company row opens the common-companies section, so its section header is
        // shown.
        assertEquals("常用快递", text(row(list, 1), R.id.expcompany_item_section_txt));
        assertEquals("顺丰速运", text(row(list, 1), R.id.expcompany_item_name_txt));

        LogisticsActivity tracking = open(companies, list, 1);
        assertEquals("顺丰速运", ((TextView) tracking.findViewById(R.id.logistics_name_txt)).getText().toString());
        assertEquals("运单号:SF1001234567", ((TextView) tracking.findViewById(R.id.logistics_num_txt)).getText().toString());
        ListView steps = rows(tracking, R.id.logistics_listview);
        // The steps arrive from the back end asynchronously; this number has four of them, at
        // positions 1 to 4.
        waitFor(() -> count(steps) == 4);
        // Lets the list lay out its children so row() can find the visible rows.
        idleLayout();
        assertEquals("2025-03-01 09:12:00", text(row(steps, 1), R.id.logistics_time_txt));
        assertTrue(text(row(steps, 1), R.id.logistics_content_txt).startsWith("快件已投递至深圳市南山区"));
        // Position 4 is the last step, so its row is built straight from the adapter rather than
        // taken from the laid-out children.
        View last = steps.getAdapter().getView(4, null, steps);
        assertEquals("顺丰速运 已收取快件", text(last, R.id.logistics_content_txt));
        // The timeline's connector lines are cut at both ends: the first step hides its top line
        // and the last step hides its bottom line.
        assertEquals(View.GONE, row(steps, 1).findViewById(R.id.logistics_item_line_top_txt).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.logistics_item_line_bottom_txt).getVisibility());

        // Once resumed, the query screen lists the number just tracked as its single history
        // entry.
        back(query);
        ListView history = (ListView) query.get().findViewById(R.id.query_listview);
        assertEquals(1, history.getCount());
        assertEquals("SF1001234567", text(row(history, 0), R.id.logistics_history_num_txt));
        assertEquals("顺丰速运", text(row(history, 0), R.id.logistics_history_name_txt));
        // A history row reopens tracking with the stored company, and the same four steps load
        // again.
        LogisticsActivity again = open(query.get(), history, 0);
        ListView steps2 = rows(again, R.id.logistics_listview);
        waitFor(() -> count(steps2) == 4);
    }

    @Test
    public void emptyNumberIsRefusedAndScanOpensScannerInMode1() throws Exception {
        QueryMainActivity query = openQuery().get();
        // With the number field empty, the search is refused with a toast and no screen is
        // started.
        tap(query, R.id.query_search_btn);
        assertEquals("请先输入运单号", toast());
        assertNull(nextStarted(query));
        tap(query, R.id.query_zxing_btn);
        Intent scan = shadowOf(query).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is started with mode 1 from here, while the home screen's tiles use modes 0
        // and 2.
        assertEquals(1, scan.getIntExtra("mode", -1));
    }

    @Test
    public void letterBarJumpsToFirstCompanyOfLetterAndIgnoresEmptyLetter() throws Exception {
        ExpCompanyListActivity companies = companyList(openQuery().get(), "YT9876543210");
        ListView list = rows(companies, R.id.expcompany_listview);
        // often: 4 rows, then all by pinyin: D E H J S S T Y Y Z, each letter's first row headed
        List<String> sections = new ArrayList<>();
        // With the header at position 0 and four common rows, positions 5 to 14 are the ten
        // alphabetical rows; the bound is inclusive because count excludes the header.
        for (int p = 5; p <= count(list); p++) {
            View item = list.getAdapter().getView(p, null, list);
            // A section label is shown only on the first row of each letter, so S and Y, each with
            // two rows, are collected once.
            if (item.findViewById(R.id.expcompany_item_section_txt).getVisibility() == View.VISIBLE) {
                sections.add(text(item, R.id.expcompany_item_section_txt));
            }
        }
        assertEquals("[D, E, H, J, S, T, Y, Z]", sections.toString());

        SlideBar bar = (SlideBar) companies.findViewById(R.id.expcompany_slidebar);
        // Cell 0 sits above A, so a letter's cell is its alphabet index plus one: H is cell 8.
        touchLetter(bar, 'H' - 'A' + 1);
        assertEquals("H", text(list.getChildAt(0), R.id.expcompany_item_section_txt));
        assertEquals("百世快递", text(list.getChildAt(0), R.id.expcompany_item_name_txt));
        // A has no companies, so touching it leaves the list where H put it.
        touchLetter(bar, 'A' - 'A' + 1);
        assertEquals("百世快递", text(list.getChildAt(0), R.id.expcompany_item_name_txt));
        // Cell 0 brings the list back to the top: the common section's first row sits at the
        // list's top edge.
        touchLetter(bar, 0);
        assertTrue(list.getFirstVisiblePosition() <= 1);
        assertEquals(0, row(list, 1).getTop());
        assertEquals("常用快递", text(row(list, 1), R.id.expcompany_item_section_txt));
    }

    @Test
    public void searchFiltersByNameShowsNoDataAndClearingRestores() throws Exception {
        ExpCompanyListActivity companies = companyList(openQuery().get(), "YT9876543210");
        ListView list = rows(companies, R.id.expcompany_listview);
        EditText search = (EditText) companies.findViewById(R.id.expcompany_search_edt);
        // Filtering by a name fragment hides the letter bar and the section labels and leaves five
        // matching companies.
        search.setText("快递");
        idleLayout();
        assertEquals(5, count(list));
        assertEquals(View.GONE, companies.findViewById(R.id.expcompany_slidebar).getVisibility());
        assertEquals("百世快递", text(row(list, 1), R.id.expcompany_item_name_txt));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.expcompany_item_section_txt).getVisibility());
        LogisticsActivity tracking = open(companies, list, 1);
        // The tracking screen receives the waybill as postid and the chosen company's code as
        // type.
        assertEquals("YT9876543210", tracking.getIntent().getStringExtra("postid"));
        assertEquals("huitongkuaidi", tracking.getIntent().getStringExtra("type"));

        // A name that matches no company empties the list and shows the no-data panel.
        search.setText("顺丰快递");
        idleLayout();
        assertEquals(0, count(list));
        assertTrue(companies.findViewById(R.id.nodata_ll).isShown());
        assertEquals("无数据", text(companies.getWindow().getDecorView(), R.id.nodata_txt));

        // The clear button empties the field, and the full grouped list and the letter bar come
        // back.
        tap(companies, R.id.expcompany_clear_btn);
        idleLayout();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, companies.findViewById(R.id.expcompany_slidebar).getVisibility());
        assertFalse(companies.findViewById(R.id.nodata_ll).isShown());
        assertTrue(count(list) >= 10);
        assertEquals("常用快递", text(row(list, 1), R.id.expcompany_item_section_txt));
        assertEquals("顺丰速运", text(row(list, 1), R.id.expcompany_item_name_txt));
    }

    @Test
    public void unknownWaybillShowsServiceMessageAndIsStillSaved() throws Exception {
        ActivityController<QueryMainActivity> query = openQuery();
        ExpCompanyListActivity companies = companyList(query.get(), "SF0000000000");
        LogisticsActivity tracking = open(companies, rows(companies, R.id.expcompany_listview), 1);
        // For an unknown number the back end's message appears in the no-data panel instead of any
        // steps.
        waitFor(() -> tracking.findViewById(R.id.nodata_ll).isShown());
        assertEquals("单号不存在或者已经过期", text(tracking.getWindow().getDecorView(), R.id.nodata_txt));
        assertEquals(0, count(rows(tracking, R.id.logistics_listview)));
        back(query);
        // The number is still added to history even though tracking found nothing.
        assertEquals(1, ((ListView) query.get().findViewById(R.id.query_listview)).getCount());
    }

    @Test
    public void historyIsNewestFirstAndDeleteRemovesFromListAndStorage() throws Exception {
        ActivityController<QueryMainActivity> query = openQuery();
        // After the four queries the newest comes first, and re-querying SF1001234567 moves it to
        // the top instead of adding a second entry: the order becomes SF1001234567, SF1002345678,
        // YT9876543210.
        track(query, "SF1001234567", 1);
        track(query, "YT9876543210", 2);
        track(query, "SF1002345678", 1);
        track(query, "SF1001234567", 1);
        ListView history = (ListView) query.get().findViewById(R.id.query_listview);
        assertEquals("[SF1001234567, SF1002345678, YT9876543210]", nums(history).toString());
        // History rows also show the company chosen for that number; YT9876543210 used position 2.
        assertEquals("圆通速递", text(row(history, 2), R.id.logistics_history_name_txt));

        // Deleting row 1 (SF1002345678) removes it from the list at once and from the
        // logistics_history preferences.
        assertTrue(row(history, 1).findViewById(R.id.logistics_history_delete_rl).performClick());
        idleLayout();
        assertEquals("[SF1001234567, YT9876543210]", nums(history).toString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("logistics_history",
                Context.MODE_PRIVATE).contains("SF1002345678"));
        // After a stop-and-resume cycle the list still lacks the deleted entry, so the deletion
        // persisted.
        back(query);
        assertEquals("[SF1001234567, YT9876543210]", nums(history).toString());
    }

    /** Home tab's tracking tile: the QueryMainActivity it starts, kept with its controller. */
    private ActivityController<QueryMainActivity> openQuery() {
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.home_icon_logisitcs_ll);
        // The started intent is rebuilt through Robolectric instead of startNext so its controller
        // can be returned.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QueryMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QueryMainActivity.class, intent).setup();
    }

    private ExpCompanyListActivity companyList(QueryMainActivity query, String number) throws Exception {
        ((EditText) query.findViewById(R.id.query_num_edt)).setText(number);
        tap(query, R.id.query_search_btn);
        ExpCompanyListActivity companies = startNext(query, ExpCompanyListActivity.class);
        ListView list = rows(companies, R.id.expcompany_listview);
        // Each number used here lists 14 companies, and waiting for the full count ensures loading
        // has finished.
        waitFor(() -> count(list) == 14);
        idleLayout();
        return companies;
    }

    /** Queries a number with the company at list position p, then returns to the query screen. */
    private void track(ActivityController<QueryMainActivity> query, String number, int p) throws Exception {
        ExpCompanyListActivity companies = companyList(query.get(), number);
        LogisticsActivity tracking = open(companies, rows(companies, R.id.expcompany_listview), p);
        waitFor(() -> count(rows(tracking, R.id.logistics_listview)) > 0);
        back(query);
        // A second of main-looper time runs the tasks left queued by the resume before the next
        // query starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private LogisticsActivity open(Activity from, ListView list, int position) {
        // The position doubles as the item id, and row() supplies the on-screen view the click
        // reports.
        list.performItemClick(row(list, position), position, position);
        return startNext(from, LogisticsActivity.class);
    }

    private void back(ActivityController<QueryMainActivity> query) {
        // Simulates coming back from the started screens; the query screen reloads its history
        // through this cycle.
        query.pause().stop().restart().start().resume();
        idleLayout();
    }

    private static ListView rows(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Rows of the list's own adapter, without the pull-to-refresh header and footer. */
    private static int count(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int position) {
        // Converts a list position to a child index by subtracting the first visible position;
        // ListView.getChildAt gives null for rows that are not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> nums(ListView history) {
        List<String> nums = new ArrayList<>();
        // Reads only the laid-out children, which is all the rows in these short history lists.
        for (int i = 0; i < history.getChildCount(); i++) {
            nums.add(text(history.getChildAt(i), R.id.logistics_history_num_txt));
        }
        return nums;
    }

    private static void touchLetter(SlideBar bar, int cell) {
        // The bar is split into 27 equal cells and the touch lands at a cell's vertical middle:
        // for a 540-pixel bar and cell 8, y = 540 × 8.5 / 27 = 170.
        float y = bar.getHeight() * (cell + 0.5f) / 27;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at the bar's horizontal centre.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        idleLayout();
    }

    private static void idleLayout() {
        // 100 ms of main-looper time runs the layout and the posted list updates that the
        // assertions read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
