package com.garsatro.kusan.shankupersonal.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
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

import java.time.Duration;

public class HomeTest extends ScreenTestBase {

    @Test
    public void homeShowsCountAndBannerAndItsTilesOpenTheirScreens() throws Exception {
        logIn("13812345678");
        MainActivity main = start(MainActivity.class);
        TextView num = main.findViewById(R.id.home_num_txt);
        waitFor(() -> "3".equals(num.getText().toString()));

        ViewPager banner = main.findViewById(R.id.home_viewpager);
        LinearLayout dots = main.findViewById(R.id.home_viewpager_dots_ll);
        // Three pictures, one dot each.
        assertEquals(3, dots.getChildCount());
        // Each swipe shows the next picture and lights its dot; past the last it wraps to the first.
        for (int i = 0; i < 3; i++) {
            // Pictures sit at items 1 to 3, and item n lights dot n - 1. The next item is page % 3
            // + 1, so 1 → 2, 2 → 3 and 3 → 1.
            int page = banner.getCurrentItem();
            assertFocusedDot(dots, page - 1);
            // A left drag of 0.8 of the width turns to the next page.
            drag(banner, -0.8f * banner.getWidth(), 0);
            assertEquals(page % 3 + 1, banner.getCurrentItem());
        }
        assertFocusedDot(dots, banner.getCurrentItem() - 1);
        int shown = banner.getCurrentItem();
        waitFor(() -> banner.getCurrentItem() == shown % 3 + 1); // it also moves on by itself every 3 s
        assertFocusedDot(dots, banner.getCurrentItem() - 1);

        tap(main, R.id.home_icon_get_deposit_ll);
        // The scanner's mode says who opened it: 2 from the deposit tile, 0 from the scan button,
        // 1 from the tracking screen.
        assertEquals(2, startNext(main, CaptureActivity.class).getIntent().getIntExtra("mode", -1));
        tap(main, R.id.home_zxing_btn);
        assertEquals(0, startNext(main, CaptureActivity.class).getIntent().getIntExtra("mode", -1));
        tap(main, R.id.home_icon_logisitcs_ll);
        startNext(main, QueryMainActivity.class);
        tap(main, R.id.home_num_btn);
        startNext(main, DeliveryListMainActivity.class);
        // With a cabinet id set, the deposit tile skips the scanner.
        ShanKuApplication.getInstance().setCabinetId("SZ0001");
        tap(main, R.id.home_icon_get_deposit_ll);
        assertEquals(QrcodeDeliveryListActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void lbsTileShowsTheMapAroundTheDevice() throws Exception {
        // Not logged in: the map tile needs no login.
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.home_icon_lbs_ll);
        AMap map = ((MapView) startNext(main, MapActivity.class).findViewById(R.id.map_mapview)).getMap();
        // The device's GPS gives a fix in Guangzhou once the map's location layer asks for one.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only once the map has asked GPS for updates.
        waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location guangzhou = new Location(LocationManager.GPS_PROVIDER);
        guangzhou.setLatitude(23.1357);
        guangzhou.setLongitude(113.3235);
        guangzhou.setAccuracy(10);
        guangzhou.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(guangzhou);
        // The location library works on its own threads and clock: let the device's clock run in
        // step with them.
        for (int i = 0; i < 300 && map.getMyLocation() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Marked in the map's coordinates (GCJ-02, a few hundred metres off GPS). The LOCATE type
        // moves the camera there; the native map engine that applies camera moves does not run on
        // the JVM, so the camera itself cannot be read here.
        assertEquals(23.1357, map.getMyLocation().getLatitude(), 0.01);
        assertEquals(113.3235, map.getMyLocation().getLongitude(), 0.01);
        assertEquals(MyLocationStyle.LOCATION_TYPE_LOCATE, map.getMyLocationStyle().getMyLocationType());
    }

    /**
     * No phone or token is stored: three tiles open the login, but the map tile does not.
     */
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
        // With no token the count is not loaded and stays 0.
        assertEquals("0", ((TextView) main.findViewById(R.id.home_num_txt)).getText().toString());
    }

    /**
     * Exactly the dot at focused has the focused background; every other dot has the normal one.
     */
    private static void assertFocusedDot(LinearLayout dots, int focused) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            assertEquals(i == focused ? R.drawable.dot_focused : R.drawable.dot_normal,
                    shadowOf(dot.getBackground()).getCreatedFromResId());
        }
    }
}
