/*
 * Shows the deliveries waiting to be picked up in a pull-to-refresh list and opens a detail screen
 * for a tapped row. Loading starts from lazyLoad once the views are assigned, the fragment is
 * visible and a login token exists. loading() switches the empty view to its loading state, and
 * requestData posts to the waitakelist endpoint with this fragment as the callback. The success
 * and failure callbacks stop the refresh animation first. analysisJson appends parsed Delivery
 * rows to the shared data list before handing them to the adapter, and pulling down resets the
 * page counter and reloads from scratch.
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

public class ApproachDeliveryListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private PullToRefreshListView mPullRefreshListView;
    private CommonLoad loadView;
    /**
     * Accumulates parsed rows across responses; it is cleared before every full reload and passed
     * whole to the adapter.
     */
    private List<Delivery> data;
    private DeliveryListAdapter adapter;
    private View view;

    /**
     * Counts successful non-empty responses; zero marks a fresh load, so analysisJson empties the
     * adapter before adding rows.
     */
    private int curIndex;
    private int pageCount = 10;
    /**
     * Set once data holds fewer than pageCount rows after a response, e.g. 7 rows with pageCount
     * 10.
     */
    private boolean isDone;

    public static ApproachDeliveryListFragment newInstance() {
        ApproachDeliveryListFragment f = new ApproachDeliveryListFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delivery_lists, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void initData() {
        data = new ArrayList<Delivery>();
        adapter = new DeliveryListAdapter(getActivity(), DeliveryListAdapter.MODE_APPROACHING);
    }

    @Override
    protected void assignViews() {

        loadView = new CommonLoad(getActivity());
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.delivery_fragment_listview);
        mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
        mPullRefreshListView.setOnLastItemVisibleListener(new BaseOnLastItemVisibleListener());
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // The CommonLoad view stands in whenever the list has no rows, so its loading and no-data
        // states are what the user sees while the list is empty.
        actualListView.setEmptyView(loadView.getView());
        // Only pulling from the top is enabled, so a refresh is the one gesture that reloads.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(getActivity());
        mPullRefreshListView.setOnPullEventListener(soundListener);
        actualListView.setAdapter(adapter);
        actualListView.setOnItemClickListener(this);

        // Marks the views as ready; lazyLoad does nothing until this is set.
        isPrepared = true;

    }

    @Override
    protected void reloadData() {

        // Stops any running pull animation, then empties both the row list and the adapter before
        // requesting again.
        mPullRefreshListView.onRefreshComplete();
        data.clear();
        adapter.clear();
        loading();

    }

    @Override
    public void onResume() {
        super.onResume();

        lazyLoad();
    }

    @Override
    protected void lazyLoad() {
        // Loads only on the first call that passes every check, because isRepeat is set afterwards
        // and later resumes don't refetch; an empty token skips loading entirely.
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

    private class BaseOnRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Stamps the pull header with the current date and time before reloading.
            String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Resetting curIndex to 0 makes analysisJson clear the adapter, so the fresh response
            // replaces the shown rows instead of appending to them.
            curIndex = 0;
            isDone = false;
            data.clear();
            loading();
        }
    }

    private class BaseOnLastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {

        }
    }

    protected void requestData() {
        HttpClient client = HttpClient.getInstance();
        RequestParams para = new RequestParams();
        para.put("phone", sp.getPhoneNum());
        para.put("token", ShanKuApplication.getInstance().getToken());
        para.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        // Phone, token and device id identify the caller; action 0 is handed to the callbacks with
        // the response.
        client.post("waitakelist", para, this, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), DeliveryInfoActivity.class);
        // The pull-to-refresh list places a header row before the adapter's items, so list
        // position 1 maps to adapter item 0.
        i.putExtra(DeliveryInfoActivity.KEY_ORDERID, ((Delivery) adapter.getItem(position - 1)).getId());
        startActivity(i);
    }

    @Override
    public void onSuccessMethod(String obj, int action) {
        // Ends the pull animation on success as well as on failure, so a finished request doesn't
        // leave the refresh spinner showing.
        mPullRefreshListView.onRefreshComplete();
        super.onSuccessMethod(obj, action);
    }

    @Override
    public void onFailureMethod(String obj, int action) {
        mPullRefreshListView.onRefreshComplete();
        super.onFailureMethod(obj, action);
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        // Throws JSONException if the response has no data array.
        final JSONArray arr = obj.getJSONArray("data");

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            Delivery d = new Delivery(item);
            data.add(d);
        }

        if (curIndex == 0) {
            adapter.clear();
        }

        // data.size() counts every row held, not just this response's rows, so the no-data text
        // appears only when nothing is held at all.
        if (data.size() == 0) {
            loadView.setNoData("暂时没有待取件");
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
        loadView.setNoData("" + errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        loadView.setNoData("" + obj.get("message"));
    }


}
