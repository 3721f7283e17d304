/*
 * Checks the message centre: opening it through the user page's title icon clears the unread dots,
 * and the list shows each message's title, text and date, newest first. A second test covers an
 * account with no messages and a back end that is down. The first test pins the default time zone
 * so the dates are the same on any machine, and restores it in finally. The second restarts the
 * stub back end in finally so the tests that follow still reach it.
 */
package com.garsatro.kusan.shankupersonal.message;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.TimeZone;

import stubs.LockerBackend;

public class MessageCenterTest extends ScreenTestBase {

    @Test
    public void titleIconShowsTheMessagesAndHidesTheDots() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The dates shown are formatted in the device's default zone, so it is fixed here to keep
        // the expected dates stable.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            logIn("13812345678");
            MainActivity main = start(MainActivity.class);
            tap(main, R.id.main_user_tab_ll);
            View dot = main.findViewById(R.id.main_title_include).findViewById(R.id.common_title_msg_dot_img);
            // On the user tab the shared title is hidden and the user page has its own title,
            // found as the parent of its header.
            View userTitle = (View) main.findViewById(R.id.user_header_rl).getParent();
            View userDot = userTitle.findViewById(R.id.common_title_msg_dot_img);
            assertEquals(View.GONE, main.findViewById(R.id.main_title_include).getVisibility());
            assertEquals(View.VISIBLE, userDot.getVisibility());
            assertEquals(View.VISIBLE, dot.getVisibility());
            // Opening messages marks both dots INVISIBLE, not GONE, so the title layout does not
            // shift.
            userTitle.findViewById(R.id.common_title_msg_rl).performClick();
            assertEquals(View.INVISIBLE, userDot.getVisibility());
            assertEquals(View.INVISIBLE, dot.getVisibility());

            MessageCenterActivity messages = startNext(main, MessageCenterActivity.class);
            ListView list = ((PullToRefreshListView) messages.findViewById(R.id.message_center_listview)).getRefreshableView();
            // More than one adapter item means at least one message has loaded alongside the
            // list's header.
            waitFor(() -> list.getAdapter().getCount() > 1);
            assertEquals("消息中心", ((TextView) messages.findViewById(R.id.common_title_txt)).getText().toString());
            String[][] rows = {{"取件通知", "您的圆通速递快件已存入1号智能快递柜A0107箱，取件码604173。", "2025-03-02"},
                    {"取件通知", "您的顺丰速运快件已存入1号智能快递柜A0103箱，取件码358201。", "2025-03-01"},
                    {"系统通知", "快递柜将于3月5日凌晨2点至4点维护，期间暂停取件。", "2025-02-28"}};
            // Adapter positions start after the header views, and the footers are left out of the
            // count, so exactly three messages are shown.
            int top = list.getHeaderViewsCount();
            assertEquals(rows.length, list.getAdapter().getCount() - top - list.getFooterViewsCount());
            for (int i = 0; i < rows.length; i++) {
                View row = list.getAdapter().getView(top + i, null, list);
                assertEquals(rows[i][0], text(row, R.id.message_item_title_txt));
                assertEquals(rows[i][1], text(row, R.id.message_item_content_txt));
                assertEquals(rows[i][2], text(row, R.id.message_item_date_txt));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noMessagesOrAFailedCallShowTheirText() throws Exception {
        // This number has no messages, so the no-data panel shows the empty-list text.
        logIn("13900001111");
        MessageCenterActivity messages = start(MessageCenterActivity.class);
        waitFor(() -> messages.findViewById(R.id.nodata_ll).getVisibility() == View.VISIBLE);
        assertEquals("暂时没有消息", text(messages.getWindow().getDecorView(), R.id.nodata_txt));

        // With the back end stopped, the call fails and the same panel shows the network-error
        // text instead.
        backend.stop();
        try {
            MessageCenterActivity failed = start(MessageCenterActivity.class);
            waitFor(() -> failed.findViewById(R.id.nodata_ll).getVisibility() == View.VISIBLE);
            assertEquals("网络异常，请检查网络连接", text(failed.getWindow().getDecorView(), R.id.nodata_txt));
        } finally {
            LockerBackend.start();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
