/*
 * Shows a map that moves to a one-time location fix, and passes each lifecycle call it needs on to
 * the map view. The base class's data hooks are left empty.
 */
package com.garsatro.kusan.shankupersonal.home.map;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边地图（首页LBS入口）
 */
public class MapActivity extends BaseActivity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mapView is assigned in assignViews and must be non-null by the next line, which also
        // hands over savedInstanceState so the map can restore what onSaveInstanceState stored.
        super.onCreate(savedInstanceState);
        // MapView需要转发生命周期，与DeliveryInfoActivity相同
        mapView.onCreate(savedInstanceState);
        // 高德定位图层：定位一次，把视角移到当前位置并标出
        MyLocationStyle style = new MyLocationStyle();
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        AMap aMap = mapView.getMap();
        aMap.setMyLocationStyle(style);
        // The style is set before the layer is enabled, so the first fix already uses it.
        aMap.setMyLocationEnabled(true);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void assignViews() {
        // Must run before setTitle and findViewById, which look up views in this layout.
        setContentView(R.layout.activity_map);
        setTitle("周边");
        mapView = (MapView) findViewById(R.id.map_mapview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback is mirrored to mapView so the map resumes along with the screen.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so the map pauses while the screen is not in front.
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gives the map its share of the saved state, which onCreate then passes back.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map's resources, and mapView is not used after this.
        mapView.onDestroy();
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
    }
}
