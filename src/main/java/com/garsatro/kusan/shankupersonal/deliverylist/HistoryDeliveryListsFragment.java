/*
 * History delivery list with pull-to-refresh. Loading starts from onResume through lazyLoad, only
 * once the views exist, the fragment is visible, a token is present and no load has run yet. It
 * also starts from a pull refresh or reloadData. loading shows the loading state and posts a
 * "historytakelist" request with the phone, token and device id. analysisJson turns the response's
 * data array into Delivery objects and feeds them to the adapter, or shows a no-data message when
 * the array is empty. Tapping a row opens DeliveryInfoActivity with that delivery's id.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragment;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonLoad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDeliveryListsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    protected PullToRefreshListView mPullRefreshListView;
    protected HistoryDeliveryListAdapter adapter;
    private View view;
    protected List<Delivery> data;
    /**
     * Set to true once a response brings fewer than pageCount items, and reset to false on pull
     * refresh.
     */
    private boolean isDone;
    /**
     * Counts non-empty responses since the last pull refresh. While it is 0, analysisJson empties
     * the adapter before adding.
     */
    private int curIndex;
    /**
     * Page size used to judge the last page: 10 items.
     */
    private int pageCount = 10;
    private CommonLoad loadView;

    public static HistoryDeliveryListsFragment newInstance() {
        HistoryDeliveryListsFragment fragment = new HistoryDeliveryListsFragment();
        return fragment;
    }

    public HistoryDeliveryListsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delivery_lists, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void initData() {
        data = new ArrayList<>();
        adapter = new HistoryDeliveryListAdapter(getActivity());
    }

    @Override
    protected void assignViews() {
        loadView = new CommonLoad(getActivity());
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.delivery_fragment_listview);
        mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
        mPullRefreshListView.setOnLastItemVisibleListener(new BaseOnLastItemVisibleListener());
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // Because loadView is the empty view, its loading and no-data states show whenever the
        // adapter has no rows.
        actualListView.setEmptyView(loadView.getView());
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); //只有下拉刷新
        SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(getActivity());
        mPullRefreshListView.setOnPullEventListener(soundListener);
        actualListView.setAdapter(adapter);
        actualListView.setOnItemClickListener(this);
        // Marks the views as ready, letting lazyLoad request data.
        isPrepared = true;
    }

    @Override
    protected void reloadData() {
        // Stops any running refresh indicator before clearing both lists and requesting again.
        mPullRefreshListView.onRefreshComplete();
        data.clear();
        adapter.clear();
        loading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume retries lazyLoad, which only fetches when all its guards pass.
        lazyLoad();
    }

    @Override
    protected void lazyLoad() {
        // Setting isRepeat after the first load stops later resumes from refetching. Pull refresh
        // and reloadData call loading directly, so this guard does not block them.
        if (isPrepared && isVisible && !TextUtils.isEmpty(ShanKuApplication.getInstance().getToken()) && !isRepeat) {
            data.clear();
            adapter.clear();
            loading();
            isRepeat = true;
        }
    }

    private void loading() {
        loadView.setLoading();
        requestData();
    }

    protected void requestData() {
        HttpClient client = HttpClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("phone", sp.getPhoneNum());
        params.put("token", ShanKuApplication.getInstance().getToken());
        params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        // Action 0 is the only request id this fragment sends.
        client.post("historytakelist", params, this, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), DeliveryInfoActivity.class);
        // Position 0 is the header row the pull-to-refresh list adds, so adapter index = position
        // - 1. Tapping the third row, position 3, opens item 2.
        i.putExtra("orderid", ((Delivery) adapter.getItem(position - 1)).getId());
        startActivity(i);
    }

    @Override
    public void onSuccessMethod(String obj, int action) {
        super.onSuccessMethod(obj, action);
        // The refresh indicator is ended on both success and failure, so it never stays spinning.
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void onFailureMethod(String obj, int action) {
        super.onFailureMethod(obj, action);
        // Same as the success path: the indicator stops even when the request fails.
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        // A missing key throws JSONException. A value that is not an array fails the cast.
        JSONArray arr = (JSONArray) obj.get("data");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = (JSONObject) arr.get(i);
            Delivery d = new Delivery(item);
            data.add(d);
        }
        // With 4 items after a pull refresh, curIndex 0 clears the adapter and 4 rows are added.
        // curIndex becomes 1, and isDone becomes true since 4 < 10.
        if (curIndex == 0) {
            adapter.clear();
        }
        // data is only cleared by refresh, lazyLoad and reloadData, so its size here includes
        // items already held from earlier responses.
        if (data.size() == 0) {
            loadView.setNoData("暂时没有可取件");
        } else {
            curIndex++;
            adapter.addDatas(data);
        }
        if (data.size() < pageCount) {
            isDone = true;
        }
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        // String concatenation turns a null message into the text "null", never an exception.
        loadView.setNoData("" + errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        // obj.get throws JSONException when "message" is missing.
        loadView.setNoData("" + obj.get("message"));
    }

    /**
     * 下拉刷新
     */
    private class BaseOnRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // The label shows the current date and time in abbreviated form, as the last-updated
            // time.
            String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Do work to refresh the list here.
            curIndex = 0;
            // With curIndex back at 0 and data empty, the next response replaces the list instead
            // of extending it.
            data.clear();
            isDone = false;
            loading();
        }
    }

    private class BaseOnLastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {
        }
    }
}
