/*
 * Shows the tracking history of one waybill. initData records the query in LogisticsSP as a JSON
 * string keyed by the waybill number, and assignViews shows the company logo, name and number from
 * the extras set by ExpCompanyListActivity, then starts the request. onSuccessMethod parses the
 * reply itself and fills LogisticsAdapter; a pull to refresh repeats the same request.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.AnimateFirstDisplayListener;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.utils.LogUtil;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonLoad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends BaseActivity {

	protected PullToRefreshListView mPullRefreshListView;
	protected LogisticsAdapter adapter;
	private ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener;
	private DisplayImageOptions options;
	private CommonLoad loadView;

	private LogisticsSP sp;

	private ImageView logoImg;
	private TextView nameTxt;
	private TextView numTxt;
	
	private String postId;
	private String type;
	private String shortName;
	private String logoUrl;

	@Override
	protected void initData() {
		// These extra keys match the ones ExpCompanyListActivity.onItemClick puts on the intent.
		postId = getIntent().getStringExtra("postid");
		type = getIntent().getStringExtra("type");
		shortName = getIntent().getStringExtra("expCompany_shortName");
		logoUrl = getIntent().getStringExtra("logo");

		adapter = new LogisticsAdapter(this);
		
		sp = LogisticsSP.getInstance(this);
		// Any stored entry for this number is deleted first, then a new one carrying the current
		// time is inserted under the same key.
		sp.delete(postId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("num", postId);
			jo.put("expCompany_shortName", shortName);
			jo.put("expCompany_pinyin", type);
			jo.put("expCompany_logo", logoUrl);
			// Milliseconds since the epoch, taken at the moment the screen is opened.
			jo.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sp.insert(postId, jo.toString());
		
		imageLoader = ImageLoader.getInstance();
		animateFirstListener = new AnimateFirstDisplayListener();
		// Built here so the options exist before assignViews displays the logo with them.
		initDisplayImagePotions();
	}

	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_logistics);
		setTitle("查询结果");
		loadView = new CommonLoad(this);

		logoImg = (ImageView) findViewById(R.id.logistics_logo_img);
		nameTxt = (TextView) findViewById(R.id.logistics_name_txt);
		numTxt = (TextView) findViewById(R.id.logistics_num_txt);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.logistics_listview);
		mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setEmptyView(loadView.getView());

		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(
				this);
		mPullRefreshListView.setOnPullEventListener(soundListener);

		actualListView.setAdapter(adapter);

		loading();

		imageLoader.displayImage(logoUrl, logoImg,
				options, animateFirstListener);
		nameTxt.setText(shortName);
		numTxt.setText("运单号:" + postId);
	}

	protected void loading() {
		loadView.setLoading();

		// For postId "123" and type "abc" this gives KD_IP + "?postid=123&type=abc".
		String url = CommonValue.KD_IP + "?postid=" + postId
				+ "&type=" + type;
		LogUtil.log(getClass().getName(), "loading url=" + url);
		HttpClient.getInstance().postUrl(url, this, 0);
	}

	@Override
	public void onSuccessMethod(String obj, int action) {
		LogUtil.log(getClass().getName(),
				"onSuccessMethod action=" + action + " obj=" + obj);
		mPullRefreshListView.onRefreshComplete();
		// Cleared first so each refresh replaces the earlier rows instead of adding to them.
		adapter.clear();
		try {
			JSONObject result = new JSONObject(obj);
			// Only a status of "200" leads to reading state and data; any other status shows the
			// reply's message in the empty view.
			if (((String) result.get("status")).equals("200")) {
				int status = result.getInt("state");
				// Set before the rows are added, because the adapter colours the first row by this
				// value.
				adapter.setState(status);
				JSONArray arr = result.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj1 = arr.getJSONObject(i);
					Logistics lo = new Logistics();
					lo.setTime(obj1.getString("time"));
					// The reply's "context" field becomes the row content.
					lo.setContent(obj1.getString("context"));
					adapter.addData(lo);
				}
				if(adapter.getCount()==0){
					loadView.setNoDataWithNoImage("无数据");
				}
			} else {
				loadView.setNoDataWithNoImage(""
						+ result.get("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply or a missing key shows the network_error string in the empty view.
			handleNull(getStrInRes(R.string.network_error), action);
		}
	}

	@Override
	public void onFailureMethod(String obj, int action) {
		mPullRefreshListView.onRefreshComplete();
		super.onFailureMethod(obj, action);
	}

	/**
	 * Left empty because this screen parses its reply in onSuccessMethod, which does not call the
	 * base version.
	 */
	@Override
	protected void analysisJson(JSONObject obj, int action)
			throws JSONException {

	}

	@Override
	protected void handleNull(String errorMessage, int action) {
		loadView.setNoDataWithNoImage(errorMessage);
	}

	@Override
	protected void handleError(JSONObject obj, int action) throws JSONException {
		loadView.setNoDataWithNoImage(""
				+ obj.get("message"));
	}

	@Override
	protected void reloadData() {

	}

	private void initDisplayImagePotions() {
		// ic_empty is shown while loading, for an empty URL and on failure; loaded logos are
		// cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.ic_empty)
				.showImageForEmptyUri(R.mipmap.ic_empty)
				.showImageOnFail(R.mipmap.ic_empty).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	private class BaseOnRefreshListener implements
			PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(
					getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Same request as the first load; onSuccessMethod clears the old rows before adding
			// the new ones.
			loading();
		}

	}

}
