/*
 * Tests the parcel pages on the Parcels tab, the same pages opened from the home count, the
 * details screen and the empty and error states. The helpers reach into each ViewPager page
 * through the adapter's getItem(page).getView(). They return null or -1 while a page has no view
 * yet, so waitFor keeps polling until the load finishes. This only works when getItem returns the
 * fragment already on screen, because a fresh fragment has no view. The rows shown depend on the
 * seed data that backend.reset() loads for each phone.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.interfaces.IGlOverlayLayer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeliveryListTest extends ScreenTestBase {

    @Test
    public void parcelsTabAndMyParcelsShowPendingAndHistoryPages() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_msg_tab_ll);
        ViewPager pages = main.findViewById(R.id.delivery_viewpager);
        // The pending page for this phone loads 3 rows, and the history page below loads 1.
        waitFor(() -> rows(list(pages, 0)) == 3);
        assertEquals("派件人：15800003333", row(list(pages, 0), 0, R.id.delivery_listitem_name_txt));
        assertEquals("地址：深圳市福田区华强北路1002号 东门智能快递柜", row(list(pages, 0), 0, R.id.delivery_listitem_address_txt));

        tap(main, R.id.delivery_history_txt);
        waitFor(() -> rows(list(pages, 1)) == 1);
        assertEquals("派件人：18900004444", row(list(pages, 1), 0, R.id.delivery_listitem_name_txt));
        // Dragging right by 80% of the width turns back to page 0 and recolours the pending tab
        // title with main_color.
        drag(pages, 0.8f * pages.getWidth(), 0);
        assertEquals(0, pages.getCurrentItem());
        assertEquals(main.getResources().getColor(R.color.main_color), ((TextView) main.findViewById(R.id.delivery_approaching_txt)).getCurrentTextColor());
        // A leftward drag of the same length returns to page 1.
        drag(pages, -0.8f * pages.getWidth(), 0);
        assertEquals(1, pages.getCurrentItem());

        // The home count opens the same pages as a screen of their own.
        tap(main, R.id.main_home_tab_ll);
        tap(main, R.id.home_num_btn);
        // startNext asserts that the home count's tap started DeliveryListMainActivity, then
        // builds that screen from the intent.
        DeliveryListMainActivity mine = startNext(main, DeliveryListMainActivity.class);
        ViewPager minePages = mine.findViewById(R.id.delivery_a_viewpager);
        waitFor(() -> rows(list(minePages, 0)) == 3);
        tap(mine, R.id.delivery_a_history_txt);
        waitFor(() -> rows(list(minePages, 1)) == 1);
    }

    @Test
    public void rowOpensDetailsWithMapAndCallAndATakenParcelIsStamped() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_msg_tab_ll);
        ViewPager pages = main.findViewById(R.id.delivery_viewpager);
        waitFor(() -> rows(list(pages, 0)) == 3);
        // Opens the third pending row, whose details are checked below.
        click(list(pages, 0), 2);
        DeliveryInfoActivity info = startNext(main, DeliveryInfoActivity.class);
        waitFor(() -> text(info, R.id.delivery_info_code_txt).equals("358201"));
        assertEquals("顺丰速运 文件", text(info, R.id.delivery_info_title_txt));
        assertEquals("取件地址：深圳市南山区科技园南区高新南七道18号 1号智能快递柜", text(info, R.id.delivery_info_address_txt));
        assertEquals("收件人：李明", text(info, R.id.delivery_info_name_txt));
        assertEquals("快递单号：SF1001234567", text(info, R.id.delivery_info_expnum_txt));
        assertEquals("派件员：王建国", text(info, R.id.delivery_info_exp_name_txt));
        assertEquals("手机号:13600001111", text(info, R.id.delivery_info_exp_num_txt));
        // A parcel that has not been taken keeps the picked stamp hidden.
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.delivery_info_picked_img).getVisibility());
        // Exactly one marker is placed, at the locker's coordinates.
        List<Object> overlays = overlays((MapView) info.findViewById(R.id.delivery_info_mapview));
        assertEquals(1, overlays.size());
        assertEquals(new LatLng(22.540503, 113.951164), ((Marker) overlays.get(0)).getPosition());

        tap(info, R.id.delivery_info_call_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您将拨打13600001111", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog places the call directly with ACTION_CALL and a tel: URI for the
        // courier's number.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13600001111", call.getDataString());

        tap(main, R.id.delivery_history_txt);
        waitFor(() -> rows(list(pages, 1)) == 1);
        click(list(pages, 1), 0);
        // The history row is a taken parcel, so its details show the stamp and a struck-through
        // pickup code.
        DeliveryInfoActivity taken = startNext(main, DeliveryInfoActivity.class);
        TextView code = taken.findViewById(R.id.delivery_info_code_txt);
        waitFor(() -> code.getText().toString().equals("220468"));
        assertEquals(View.VISIBLE, taken.findViewById(R.id.delivery_info_picked_img).getVisibility());
        assertTrue((code.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void emptyListsAndAFailedCallShowTheirTextInTheEmptyView() throws Exception {
        // This phone has no parcels, so both pages show their empty text instead of rows.
        logIn("13900000000");
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.main_msg_tab_ll);
        ViewPager pages = main.findViewById(R.id.delivery_viewpager);
        waitFor(() -> emptyText(pages, 0).equals("暂时没有待取件"));
        tap(main, R.id.delivery_history_txt);
        waitFor(() -> emptyText(pages, 1).equals("暂时没有可取件"));

        // With the backend stopped, the refresh below fails and the pending page's empty view
        // shows network_error.
        backend.stop();
        tap(main, R.id.delivery_approaching_txt);
        // A 600 px downward drag on the pull-to-refresh view starts a reload.
        drag(ptr(pages, 0), 0, 600);
        waitFor(() -> emptyText(pages, 0).equals(main.getString(R.string.network_error)));
    }

    /**
     * Returns null until the page's fragment has created its view.
     */
    private static PullToRefreshListView ptr(ViewPager pages, int page) {
        View root = ((FragmentPagerAdapter) pages.getAdapter()).getItem(page).getView();
        return root == null ? null : (PullToRefreshListView) root.findViewById(R.id.delivery_fragment_listview);
    }

    static ListView list(ViewPager pages, int page) {
        PullToRefreshListView ptr = ptr(pages, page);
        return ptr == null ? null : ptr.getRefreshableView();
    }

    /** The text of the list's empty view, or "" while it is hidden. */
    private static String emptyText(ViewPager pages, int page) {
        TextView text = ptr(pages, page).findViewById(R.id.nodata_txt);
        // isShown() is false when this view or any ancestor is not visible, so a hidden empty view
        // reads as "".
        return text.isShown() ? text.getText().toString() : "";
    }

    static int rows(ListView list) {
        // Headers and footers are not data rows. For example, an adapter count of 5 with one
        // header and one footer gives 3 rows, and a missing list gives -1, which matches no
        // expected count.
        return list == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String row(ListView list, int row, int id) {
        // getChildAt counts only views on screen, so the index is shifted past the headers and
        // back by the first visible position. For example, row 0 with one header and nothing
        // scrolled gives child 1.
        View view = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void click(ListView list, int row) {
        // Item clicks count headers too, so row 0 becomes position 1 when there is one header, and
        // that position is also passed as the id.
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Runs the click handler's posted work before the caller checks for a started screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What was put on the map: its engine draws nothing here, but its overlay layer keeps it. */
    private static List<Object> overlays(MapView map) throws Exception {
        // Follows the map's IAMap field, then that object's IGlOverlayLayer field, and returns the
        // values of the layer's Map field.
        Object layer = fieldOf(fieldOf(map.getMap(), IAMap.class), IGlOverlayLayer.class);
        return new ArrayList<>(((Map<?, ?>) fieldOf(layer, Map.class)).values());
    }

    /**
     * Only fields declared on the object's own class are searched, not those of its superclasses.
     * If several fields match, the one returned depends on getDeclaredFields order, which Java
     * leaves unspecified.
     */
    private static Object fieldOf(Object owner, Class<?> type) throws Exception {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        // Thrown when no declared field can hold the type.
        throw new NoSuchFieldException(type.getName());
    }
}
