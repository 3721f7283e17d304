package com.garsatro.kusan.shankupersonal.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ScreenTestBase;
import com.garsatro.kusan.shankupersonal.SettingSP;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListMainActivity;
import com.garsatro.kusan.shankupersonal.deliverylist.QrcodeDeliveryListActivity;
import com.garsatro.kusan.shankupersonal.home.logisitcs.QueryMainActivity;
import com.garsatro.kusan.shankupersonal.home.map.MapActivity;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends ScreenTestBase {

    @Test
    public void homeShowsCountAndBannerAndItsTilesOpenTheirScreens() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        TextView num = main.findViewById(R.id.home_num_txt);
        waitFor(() -> "3".equals(num.getText().toString()));

        ViewPager banner = main.findViewById(R.id.home_viewpager);
        LinearLayout dots = main.findViewById(R.id.home_viewpager_dots_ll);
        assertEquals(3, dots.getChildCount());
        // Each swipe shows the next picture and lights its dot; past the last it wraps to the first.
        for (int i = 0; i < 3; i++) {
            int page = banner.getCurrentItem();
            assertFocusedDot(dots, page - 1);
            drag(banner, -0.8f * banner.getWidth(), 0);
            assertEquals(page % 3 + 1, banner.getCurrentItem());
        }
        assertFocusedDot(dots, banner.getCurrentItem() - 1);
        int shown = banner.getCurrentItem();
        waitFor(() -> banner.getCurrentItem() == shown % 3 + 1); // it also moves on by itself every 3 s
        assertFocusedDot(dots, banner.getCurrentItem() - 1);

        tap(main, R.id.home_icon_get_deposit_ll);
        assertEquals(2, startNext(main, CaptureActivity.class).getIntent().getIntExtra("mode", -1));
        tap(main, R.id.home_zxing_btn);
        assertEquals(0, startNext(main, CaptureActivity.class).getIntent().getIntExtra("mode", -1));
        tap(main, R.id.home_icon_logisitcs_ll);
        startNext(main, QueryMainActivity.class);
        tap(main, R.id.home_num_btn);
        startNext(main, DeliveryListMainActivity.class);
        ShanKuApplication.getInstance().setCabinetId("SZ0001");
        tap(main, R.id.home_icon_get_deposit_ll);
        assertEquals(QrcodeDeliveryListActivity.class.getName(), nextStarted(main));

        // J18: the LBS tile shows the map.
        tap(main, R.id.home_icon_lbs_ll);
        MapActivity map = startNext(main, MapActivity.class);
        MapView mapView = map.findViewById(R.id.map_mapview);
        assertTrue(mapView.isShown());
        assertNotNull(mapView.getMap());
    }

    @Test
    public void tilesThatNeedALoginAskForItFirst() throws Exception {
        MainActivity main = start(MainActivity.class);
        for (int tile : new int[]{R.id.home_icon_get_deposit_ll, R.id.home_num_btn, R.id.home_zxing_btn}) {
            tap(main, tile);
            assertEquals("com.garsatro.kusan.shankupersonal.login.RegisteActivity", nextStarted(main));
        }
        tap(main, R.id.home_icon_lbs_ll);
        assertEquals(MapActivity.class.getName(), nextStarted(main));

        // Phone and gesture stored but no token yet: the gesture unlocks first.
        SettingSP.getInstance(RuntimeEnvironment.getApplication()).setPhoneNum("13812345678");
        SettingSP.getInstance(RuntimeEnvironment.getApplication()).setLoginPassword(GESTURE);
        tap(main, R.id.home_icon_get_deposit_ll);
        assertEquals("com.garsatro.kusan.shankupersonal.login.GestureVerifyActivity", nextStarted(main));
        assertEquals("0", ((TextView) main.findViewById(R.id.home_num_txt)).getText().toString());
    }

    private static void assertFocusedDot(LinearLayout dots, int focused) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            assertEquals(i == focused ? R.drawable.dot_focused : R.drawable.dot_normal,
                    shadowOf(dot.getBackground()).getCreatedFromResId());
        }
    }
}
