/*
 * Lists the parcels waiting at the cabinet whose code was scanned and opens the box for a chosen
 * one. assignViews builds the pull-to-refresh list and starts the first load. Each load (first,
 * pulled, or from reloadData) clears data and calls requestData. The reply comes back through the
 * HttpClient callbacks to analysisJson, handleError or handleNull, tagged with one of the ACTION
 * constants. Tapping a row stores selectedDelivery and posts confirmtake; a successful reply
 * reloads the list and shows a reused, non-cancelable dialog naming the opened box.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonLoad;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键取件
 */
public class QrcodeDeliveryListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Request tags passed to HttpClient.post and handed back in every callback, so this one
     * activity can tell the list load, the first opening and the reopening replies apart.
     */
    private static final int ACTION_GETLIST = 0, ACTION_PICK = 1, ACTION_PICK_AGAIN = 2;

    private PullToRefreshListView mPullRefreshListView;

    private CommonLoad loadView;

    private DeliveryListAdapter adapter;
    /**
     * Rows parsed from the latest list reply. Every load path clears it before requestData because
     * analysisJson only appends, so skipping the clear would list each parcel twice.
     */
    private List<Delivery> data;

    /**
     * Box-opened dialog, built on the first successful open and reused afterwards; alreadyLL and
     * tipsTxt point into its view and are only set when it is built.
     */
    private Dialog dialog;
    private LinearLayout alreadyLL;
    private TextView tipsTxt;
    /**
     * Row last tapped; requestOpen, requestReopen and the opened-box text all read it, so it must
     * be set before either request is sent.
     */
    private Delivery selectedDelivery;

    @Override
    protected void initData() {
        data = new ArrayList<>();
        adapter = new DeliveryListAdapter(this, DeliveryListAdapter.MODE_QRCODE);
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_qrcode_delivery_list);
        setTitle("一键取件");
        loadView = new CommonLoad(this);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.qrcode_delivery_listview);
        // 设置PullRefreshBase拉动Listener
        mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // While the list has no rows the CommonLoad view stands in, which is how its loading and
        // no-data states become visible.
        actualListView.setEmptyView(loadView.getView());
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        actualListView.setAdapter(adapter);
        actualListView.setOnItemClickListener(this);

        loadView.setLoading();
        requestData();
    }

    @Override
    protected void reloadData() {
        // Ends any pull animation still showing before a fresh load; the base class calls this
        // after gesture verification returns the token result.
        mPullRefreshListView.onRefreshComplete();
        loadView.setLoading();
        data.clear();
        requestData();
    }

    protected void requestData() {
        // The cabinet id comes from the application, not from this screen; if it is null or empty
        // no request is sent and the user is offered a rescan.
        String cabinetid = ShanKuApplication.getInstance().getCabinetId();
        if (cabinetid != null && !TextUtils.isEmpty(cabinetid)) {
            HttpClient client = HttpClient.getInstance();
            RequestParams params = new RequestParams();
            params.put("phone", sp.getPhoneNum());
            params.put("token", ShanKuApplication.getInstance().getToken());
            params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
            params.put("cabinetid", cabinetid);
            client.post("akeytake", params, this, ACTION_GETLIST);
        } else {
            // No reply will end the pull or the loading view, so both end here.
            mPullRefreshListView.onRefreshComplete();
            loadView.setNoData("您扫描的快递柜二维码已超时");
            new AlertDialog.Builder(this).setTitle("您扫描的快递柜二维码已超时，是否重新扫码？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(QrcodeDeliveryListActivity.this, CaptureActivity.class);
                            intent.putExtra(CommonValue.ZXING_MODE, CommonValue.MODE_DELIVERY_GET_ALL);
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).create().show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表头部占一个位置，故减一
        selectedDelivery = (Delivery) adapter.getItem(position - 1);
        requestOpen();
    }

    private void requestOpen() {
        showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("phone", sp.getPhoneNum());
        params.put("token", ShanKuApplication.getInstance().getToken());
        params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        // Order, cabinet and box ids are sent as strings built from the tapped row; requestReopen
        // sends the same fields to confirmtakeagain.
        params.put("orderid", selectedDelivery.getNumber() + "");
        params.put("cabinetid", "" + selectedDelivery.getCabinetId());
        params.put("gridboxid", "" + selectedDelivery.getGridBoxId());
        HttpClient hc = HttpClient.getInstance();
        hc.post("confirmtake", params, this, ACTION_PICK);
    }

    private void requestReopen() {
        showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("phone", sp.getPhoneNum());
        params.put("token", ShanKuApplication.getInstance().getToken());
        params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        params.put("orderid", selectedDelivery.getNumber() + "");
        params.put("cabinetid", "" + selectedDelivery.getCabinetId());
        params.put("gridboxid", "" + selectedDelivery.getGridBoxId());
        HttpClient hc = HttpClient.getInstance();
        hc.post("confirmtakeagain", params, this, ACTION_PICK_AGAIN);
    }

    @Override
    public void onClick(View v) {
        // The done button only dismisses the dialog, while the reopen button repeats the open for
        // the same selectedDelivery with the dialog still up.
        if (v.getId() == R.id.delivery_dialog_already_done_btn) {
            dialog.dismiss();
        } else if (v.getId() == R.id.delivery_dialog_already_done_reopen) {
            requestReopen();
        }
    }

    @Override
    public void onSuccessMethod(String obj, int action) {
        // The base class hides the progress dialog and routes the reply first; the pull indicator
        // is then stopped for every action, the box requests included.
        super.onSuccessMethod(obj, action);
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void onFailureMethod(String obj, int action) {
        super.onFailureMethod(obj, action);
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        if (action == ACTION_GETLIST) {
            // A missing "data" array throws JSONException, which the base class turns into the
            // network-error message through handleNull.
            JSONArray arr = obj.getJSONArray("data");
            JSONObject item;
            for (int i = 0; i < arr.length(); i++) {
                item = arr.getJSONObject(i);
                Delivery d = new Delivery(item);
                data.add(d);
            }

            // The adapter is emptied before refilling so it mirrors data exactly; an empty reply
            // leaves it empty and shows the no-data text instead.
            adapter.clear();
            if (data.size() == 0) {
                loadView.setNoData("暂时没有待取件");
            } else {
                adapter.addDatas(data);
            }
        } else if (action == ACTION_PICK) {
            // A success that arrives while the dialog is already showing does nothing; otherwise
            // the list is reloaded and the dialog shown.
            if (dialog == null || !dialog.isShowing()) {
                loadView.setLoading();
                data.clear();
                requestData();

                if (dialog == null) {
                    // The dialog panel is a square 100 pixels narrower than the screen; on a
                    // 1080-pixel-wide display it is 980 by 980.
                    int width = getResources().getDisplayMetrics().widthPixels - 100;

                    View view = LayoutInflater.from(this).inflate(R.layout.delivery_get_dialog, null);
                    view.findViewById(R.id.delivery_dialog_ll).setLayoutParams(
                            new LinearLayout.LayoutParams(width, width));

                    dialog = new Dialog(this, R.style.Translucent_NoTitle);
                    dialog.setContentView(view);
                    dialog.setCancelable(false);

                    alreadyLL = (LinearLayout) view.findViewById(R.id.delivery_dialog_already_ll);
                    tipsTxt = (TextView) view.findViewById(R.id.delivery_dialog_txt);
                }

                // Only the last two characters of the box id are shown; a box id of "A0312" gives
                // "12号箱已开启，请取包裹".
                tipsTxt.setText(selectedDelivery.getGridBoxId().substring(selectedDelivery.getGridBoxId().length() - 2)
                        + "号箱已开启，请取包裹");
                alreadyLL.setVisibility(View.VISIBLE);
                dialog.show();
            }
        }
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        // List failures go into the empty-view text, while failures of the box requests only show
        // a toast.
        if (action == ACTION_GETLIST) {
            loadView.setNoData("" + errorMessage);
        } else {
            showToast("" + errorMessage);
        }
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        if (action == ACTION_GETLIST) {
            loadView.setNoData("" + obj.get("message"));
        } else {
            showToast("" + obj.get("message"));
        }
    }

    private class BaseOnRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // 设置显示最后更新的时间
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            // Same clear-then-request order as reloadData; the pull indicator is stopped later by
            // the success or failure callback.
            data.clear();
            loadView.setLoading();
            requestData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The dialog is dismissed before finishing so it is not left attached to a finished
            // activity.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
