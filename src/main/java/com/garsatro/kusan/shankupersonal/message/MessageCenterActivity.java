/*
 * Shows the user's messages in a pull-to-refresh list fetched from "mymessagelist" with the phone,
 * token and meid. Calls to loading() put loadView (the list's empty view) into its loading state
 * and then send the request. analysisJson turns each item of the "data" array into a Message, adds
 * it to data and hands data to the adapter. A pull-down or reloadData resets curIndex, isDone and
 * data before loading again. The success and failure overrides end the pull indicator before the
 * base class takes over the reply.
 */
package com.garsatro.kusan.shankupersonal.message;

import android.text.format.DateUtils;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonLoad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterActivity extends BaseActivity {

	protected PullToRefreshListView mPullRefreshListView;
	protected MessageListAdapter adapter;
	protected List<Message> data;
	
	private CommonLoad loadView;
	/**
	 * Counts responses that returned rows; zero means the next parsed reply is the first page and
	 * replaces the adapter contents.
	 */
	private int curIndex = 0;
	// 每页条目数
	private int pageCount=10;
	// 分页查询 当前页数据是否加载完毕的标记
	private boolean isDone;
	@Override
	protected void initData() {
		data = new ArrayList<Message>();
		adapter = new MessageListAdapter(this);
	}


	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_message_center);
		setTitle("消息中心");
		loadView = new CommonLoad(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_center_listview);
		mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
		mPullRefreshListView
				.setOnLastItemVisibleListener(new BaseOnLastItemVisibleListener());

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// loadView appears whenever the adapter is empty, so its loading and no-data states show
		// in place of the list.
		actualListView.setEmptyView(loadView.getView());

		registerForContextMenu(actualListView);

		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		/**
		 * Add Sound Event Listener
		 */
		SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(
				this);
		mPullRefreshListView.setOnPullEventListener(soundListener);
		actualListView.setAdapter(adapter);

		data = new ArrayList<Message>();
		loading();

	}
	private class BaseOnRefreshListener implements
	PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Page state is reset before the request, so the reply is treated as a first page.
			curIndex = 0;
			data.clear();
			isDone = false;
			loading();

		}
	}

	private class BaseOnLastItemVisibleListener implements
			PullToRefreshBase.OnLastItemVisibleListener {

		@Override
		public void onLastItemVisible() {
		}
	}

	@Override
	protected void reloadData() {
		// Stops any pull indicator still running, then clears both the local list and the adapter
		// before reloading.
		mPullRefreshListView.onRefreshComplete();
		data.clear();
		adapter.clear();

		curIndex = 0;
		isDone = false;
		loading();
	}

	protected void loading() {
		loadView.setLoading();
		requestData();

	}
	protected void requestData() {
		HttpClient client = HttpClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("phone", sp.getPhoneNum());
		params.put("token", ShanKuApplication.getInstance()
				.getToken());
		params.put("meid", ShanKuApplication.getInstance()
				.getDeviceId_2());
		
		client.post("mymessagelist", params, this, 0);

	}
	
	@Override
	public void onSuccessMethod(String obj, int action) {
		// The pull indicator is closed on both success and failure, so it never keeps spinning
		// after a reply.
		mPullRefreshListView.onRefreshComplete();
		super.onSuccessMethod(obj, action);
	}
	
	@Override
	public void onFailureMethod(String obj, int action) {
		mPullRefreshListView.onRefreshComplete();
		super.onFailureMethod(obj, action);
	}

	@Override
	protected void analysisJson(JSONObject obj, int action)
			throws JSONException {
		JSONObject item;
		JSONArray arr = obj.getJSONArray("data");
		for (int i = 0; i < arr.length(); i++) {
			item = arr.getJSONObject(i);
			Message message = new Message();
			// Missing title or content default to "无" and a missing create_datetime to 0, so
			// sparse items still parse.
			message.setTitle(item.has("title") ? item.getString("title")
					: "无");
			message.setContent(item.has("content") ? item
					.getString("content") : "无");
			message.setDate(item.has("create_datetime") ? item
					.getLong("create_datetime") : 0);

			data.add(message);
		}
		// On the first page the old adapter rows are removed before the new rows are added.
		if (curIndex == 0) {
			adapter.clear();
		}
		// An empty result keeps curIndex unchanged and puts the no-data text in the empty view.
		if (data.size() == 0) {
			
			loadView.setNoData("暂时没有消息");
		} else {
			curIndex++;
			adapter.addDatas(data);
			
		}
		// A short page marks the end, e.g. 7 rows with pageCount 10 sets isDone.
		if (data.size() < pageCount) {
			isDone = true;
		}
	}

	@Override
	protected void handleNull(String errorMessage, int action) {
		// Concatenating with "" turns a null message into the text "null" rather than passing null
		// on.
		loadView.setNoData(errorMessage + "");
	}

	@Override
	protected void handleError(JSONObject obj, int action) throws JSONException {
		// obj.get throws JSONException when "message" is absent, so this method relies on the
		// error reply including that key.
		loadView.setNoData(obj.get("message") + "");
	}
}
