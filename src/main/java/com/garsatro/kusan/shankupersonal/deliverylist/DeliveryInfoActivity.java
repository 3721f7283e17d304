/*
 * Shows the details of one delivery, chosen by the orderid extra, with a map marker at its
 * location and a button to call the courier. onCreate sets up the layout and the map view, and
 * each lifecycle callback forwards to the MapView after the base class has run. requestData posts
 * the order id to the ordermessage endpoint behind a progress dialog. analysisJson then fills the
 * text views, places and centres the map marker, marks a picked-up order, and stores the courier
 * phone that the call button uses.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryInfoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key that carries the order id from the list screen.
     */
    public static final String KEY_ORDERID = "orderid";

    private int orderId;

    private ScrollView scrollView;
    private Button callBtn;

    private TextView titleTxt;
    private TextView timeTxt;
    private TextView addressTxt;
    private TextView nameTxt;
    private TextView expNumTxt;
    private TextView codeTxt;
    private TextView codeTipTxt;
    private TextView expNameTxt;
    private TextView expPhoneTxt;
    private ImageView pickedImg;

    private MapView mapView;
    private AMap aMap;

    /**
     * Courier phone from the last response; it is null until analysisJson runs and feeds both the
     * dialog title and the tel: URI.
     */
    private String phoneNum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_delivery_info);
        mapView = (MapView) findViewById(R.id.delivery_info_mapview);

        super.onCreate(savedInstanceState);

        setTitle("快件详情");
        mapView.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Fetches the map only once and starts it at zoom level 19; later calls keep the existing
        // instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void initData() {
        // Falls back to -1 when the extra is absent, and that value is then sent as the string
        // "-1".
        orderId = getIntent().getIntExtra(KEY_ORDERID, -1);
    }

    @Override
    protected void assignViews() {

        titleTxt = (TextView) findViewById(R.id.delivery_info_title_txt);
        timeTxt = (TextView) findViewById(R.id.delivery_info_time_txt);
        addressTxt = (TextView) findViewById(R.id.delivery_info_address_txt);
        nameTxt = (TextView) findViewById(R.id.delivery_info_name_txt);
        expNumTxt = (TextView) findViewById(R.id.delivery_info_expnum_txt);
        pickedImg = (ImageView) findViewById(R.id.delivery_info_picked_img);
        codeTipTxt = (TextView) findViewById(R.id.delivery_info_codetip_txt);
        codeTxt = (TextView) findViewById(R.id.delivery_info_code_txt);
        expNameTxt = (TextView) findViewById(R.id.delivery_info_exp_name_txt);
        expPhoneTxt = (TextView) findViewById(R.id.delivery_info_exp_num_txt);
        callBtn = (Button) findViewById(R.id.delivery_info_call_btn);
        scrollView = (ScrollView) findViewById(R.id.delivery_info_scrollview);

        callBtn.setOnClickListener(this);

        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        // Uses integer arithmetic: on a 1920-pixel-tall screen, (1920 - 100) / 5 = 364, and times
        // 2 gives a 728-pixel map height.
        params.height = (getResources().getDisplayMetrics().heightPixels - 100) / 5 * 2;
        mapView.setLayoutParams(params);
        // Keep the scroll view from stealing drag gestures while the map is being touched
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every action other than UP stops the parent scroll view from intercepting;
                // returning false still lets the map handle each event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        SpannableString msp = new SpannableString("在柜子操作界面输入取件密码");
        // Colours the characters at indexes 1 and 2 of the tip red; the end index 3 is exclusive.
        msp.setSpan(new ForegroundColorSpan(getColorInRes(R.color.red)), 1, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        codeTipTxt.setText(msp);

        callBtn.setOnClickListener(this);

        requestData();

    }

    @Override
    protected void reloadData() {
        requestData();
    }

    private void requestData() {
        showProgressDialog();
        HttpClient client = HttpClient.getInstance();
        RequestParams para = new RequestParams();
        para.put("phone", sp.getPhoneNum());
        para.put("token", ShanKuApplication.getInstance().getToken());
        para.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        para.put("orderid", "" + orderId);
        client.post("ordermessage", para, this, 0);
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        JSONObject item = obj.getJSONObject("data");

        titleTxt.setText(item.has("description") ? "" + item.getString("description") : "");
        // send_datetime is read as milliseconds since the epoch; a missing value gives 0, which
        // formats as the epoch in the device time zone.
        timeTxt.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.has("send_datetime") ? item.getLong("send_datetime") : 0)));
        addressTxt.setText("取件地址：" + (item.has("address") ? item.getString("address") : "未知"));
        nameTxt.setText("收件人：" + (item.has("receiver_name") ? item.getString("receiver_name") : "未知"));
        expNumTxt.setText("快递单号：" + (item.has("express_no") ? item.getString("express_no") : ""));
        codeTxt.setText((item.has("receiver_token") ? item.getString("receiver_token") : ""));
        expNameTxt.setText("派件员：" + (item.has("sender_name") ? item.getString("sender_name") : "未知"));
        phoneNum = item.has("sender_phone") ? item.getString("sender_phone") : "";
        expPhoneTxt.setText("手机号:" + phoneNum);


        // A missing latitude or longitude defaults to 0, so the marker and the camera land at 0,0
        // instead of failing.
        aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(item.has("latitude") ? item.getDouble("latitude") : 0, item.has("longitude") ? item.getDouble("longitude") : 0))
                        .title(item.has("description") ? item.getString("description") : "未知")
                        .snippet(item.has("address") ? item.getString("address") : "未知")
                        .icon(null)
        );

        aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                item.has("latitude") ? item.getDouble("latitude") : 0,
                item.has("longitude") ? item.getDouble("longitude") : 0)));

        // The zoom is reapplied after centring so the map ends at level 19.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(19));

        // A missing status counts as 1; only status 2 shows the picked-up image and strikes
        // through the pickup code.
        int status = item.has("status") ? item.getInt("status") : 1;
        if (status == 2) {
            pickedImg.setVisibility(View.VISIBLE);
            // Adds the strike-through flag to the existing paint flags instead of replacing them.
            codeTxt.getPaint().setFlags(codeTxt.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        // getString throws JSONException when the error response has no message key.
        showToast("" + obj.getString("message"));
    }

    @Override
    public void onClick(View v) {
        if (v == callBtn){

            // Only confirming the dialog places the call with ACTION_CALL; cancelling just
            // dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("您将拨打" + phoneNum)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myInt = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                            startActivity(myInt);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        }
    }
}
