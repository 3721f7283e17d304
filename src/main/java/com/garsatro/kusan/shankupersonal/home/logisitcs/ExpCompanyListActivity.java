/*
 * Shows a pull-to-refresh list of courier companies fetched from "couriercompanylist", lets the
 * user jump by initial letter with the slide bar or filter by short name in the search box, and
 * opens LogisticsActivity for the tapped company with the waybill number passed in. assignViews
 * uses the adapter and lists created in initData and starts the first request itself. analysisJson
 * fills three lists: loadedCompanys is what the unfiltered list shows, allCompanys is the pool
 * searched, and searchCompanys holds the latest filter result. Typing switches the adapter to
 * search mode and turns pull-to-refresh off; emptying the box switches both back.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.widget.CommonLoad;
import com.garsatro.kusan.shankupersonal.frame.widget.SlideBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpCompanyListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;

	private ListView actualListView;

	private ExpCompanyListAdapter adapter;

	private Button clearBtn;

	private EditText searchEdt;

	private SlideBar slideBar;

	/**
	 * Only the entries from the reply's "all" array, so a search never shows a common company
	 * twice.
	 */
	private List<ExpCompany> allCompanys;

	/**
	 * The full shown list, common group first, restored whenever the search box is emptied.
	 */
	private List<ExpCompany> loadedCompanys;

	/**
	 * Reused on every keystroke; cleared and refilled by filterData.
	 */
	private List<ExpCompany> searchCompanys;

	private CommonLoad loadView;

	/**
	 * Waybill number from the "postid" extra; it is only forwarded to LogisticsActivity.
	 */
	private String postId;

	@Override
	protected void initData() {
		adapter = new ExpCompanyListAdapter(this);
		postId = getIntent().getStringExtra("postid");
		allCompanys = new ArrayList<ExpCompany>();
		loadedCompanys = new ArrayList<ExpCompany>();
		searchCompanys = new ArrayList<ExpCompany>();
	}

	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_exp_company_list);
		setTitle("快递公司");

		loadView = new CommonLoad(this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.expcompany_listview);
		mPullRefreshListView.setOnRefreshListener(new BaseOnRefreshListener());
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setEmptyView(loadView.getView());

		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		actualListView.setEmptyView(loadView.getView());
		actualListView.setOnItemClickListener(this);
		actualListView.setAdapter(adapter);

		slideBar = (SlideBar) findViewById(R.id.expcompany_slidebar);
		searchEdt = (EditText) findViewById(R.id.expcompany_search_edt);
		clearBtn = (Button) findViewById(R.id.expcompany_clear_btn);

		searchEdt.addTextChangedListener(new MyTextWatcher());
		clearBtn.setOnClickListener(this);

		// Issued after the adapter is attached, so the rows built from the reply have somewhere to
		// go.
		requestData();

		slideBar.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {
			@Override
			public void onTouchLetterChange(boolean isTouched,
					String selectedLetter) {
				// The "常" entry stands for the common group, which begins at the top of the list.
				if (selectedLetter.equals("常")) {
					// 跳到最上面
					actualListView.setSelection(0);
				} else {
					// 该字母首次出现的位置
					int position = adapter.getPositionForSection(selectedLetter
							.charAt(0));
					// -1 means no company in the all list starts with that letter, so the list
					// stays put; the list's header row puts adapter row n at list position n + 1.
					if (position != -1) {
						actualListView.setSelection(position + 1);
					}
				}
			}
		});

	}

	@Override
	protected void reloadData() {
	}

	private void requestData() {
		loadView.setLoading();
		HttpClient httpclient = HttpClient.getInstance();
		// No parameters are sent; the reply comes back to this activity's callbacks with action 0.
		httpclient.post("couriercompanylist", null, this, 0);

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
			// A pull repeats the same request; analysisJson clears allCompanys before refilling
			// it, so rows are not duplicated.
			requestData();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting one skips the pull-to-refresh header row, the same offset used by the slide
		// bar; list position 1 is adapter row 0.
		ExpCompany ec = (ExpCompany) adapter.getItem(position - 1);

		Intent i = new Intent(this, LogisticsActivity.class);
		i.putExtra("postid", postId);
		i.putExtra("type", ec.getExpCompany_pinyin());
		i.putExtra("expCompany_shortName", ec.getExpCompany_shortName());
		i.putExtra("logo", ec.getLogoUrl());
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		if (v == clearBtn) {
			// Setting empty text fires MyTextWatcher, which restores the full list and brings back
			// the slide bar.
			searchEdt.setText("");
		}
	}

	/**
	 * Keeps companies whose short name contains the typed text as a case-sensitive substring; with
	 * no match the adapter is emptied so the empty view shows "无数据".
	 */
	private void filterData(String filterStr) {
		searchCompanys.clear();
		for (ExpCompany company : allCompanys) {
			String name = company.getExpCompany_shortName();
			// The name is never null here, because analysisJson stores "" when "short_name" is
			// missing.
			if (name.contains(filterStr)) {
				searchCompanys.add(company);
			}
		}

		if (searchCompanys.size() > 0) {
			adapter.setList(searchCompanys);
		} else {
			adapter.clear();
			loadView.setNoDataWithNoImage("无数据");
		}
	}

	@Override
	public void onSuccessMethod(String obj, int action) {
		super.onSuccessMethod(obj, action);
		// Stops the refresh spinner whether the request succeeds or fails.
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onFailureMethod(String obj, int action) {
		super.onFailureMethod(obj, action);
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Builds the shown list as common companies followed by all companies, kept in loadedCompanys
	 * for an emptied search box, while allCompanys keeps only the second part for search.
	 */
	@Override
	protected void analysisJson(JSONObject obj, int action)
			throws JSONException {
		List<ExpCompany> data = new ArrayList<ExpCompany>();

		// A reply without "often" or "all" makes getJSONArray throw, so nothing in the list
		// changes.
		JSONArray often = obj.getJSONArray("often");
		for (int i = 0; i < often.length(); i++) {
			JSONObject temp = often.getJSONObject(i);
			ExpCompany company = new ExpCompany();
			company.setLogoUrl(temp.has("logo") ? temp.getString("logo") : "");
			company.setExpCompany_pinyin(temp.has("pinyin") ? temp
					.getString("pinyin") : "");
			company.setExpCompany_shortName(temp.has("short_name") ? temp
					.getString("short_name") : "");
			company.setExpCompany_status(1);
			data.add(company);
		}

		JSONArray all = obj.getJSONArray("all");
		allCompanys.clear();
		for (int i = 0; i < all.length(); i++) {
			JSONObject temp = all.getJSONObject(i);
			ExpCompany company = new ExpCompany();
			company.setLogoUrl(temp.has("logo") ? temp.getString("logo") : "");
			company.setExpCompany_pinyin(temp.has("pinyin") ? temp
					.getString("pinyin") : "");
			company.setExpCompany_shortName(temp.has("short_name") ? temp
					.getString("short_name") : "");
			company.setExpCompany_status(0);
			data.add(company);
			// The same object is added to both lists, so data covers often plus all, in that
			// order.
			allCompanys.add(company);
		}

		// Set even when empty, so an empty refresh drops the rows shown before.
		loadedCompanys = data;
		adapter.setList(data);
		if (data.size() == 0) {
			loadView.setNoDataWithNoImage("无数据");
		}
	}

	@Override
	protected void handleNull(String errorMessage, int action) {
		// Concatenating with "" turns a null message into the text "null".
		loadView.setNoDataWithNoImage("" + errorMessage);
	}

	@Override
	protected void handleError(JSONObject obj, int action) throws JSONException {
		loadView.setNoDataWithNoImage(""
				+ obj.get("message"));
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field rather than s; both hold the same text after a change.
			if (TextUtils.isEmpty(searchEdt.getText().toString())) {
				clearBtn.setVisibility(View.GONE);
				slideBar.setVisibility(View.VISIBLE);

				adapter.setMode(ExpCompanyListAdapter.MODE_ALL);
				// Restores the list as loaded, the common group first.
				adapter.setList(loadedCompanys);
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			} else {
				clearBtn.setVisibility(View.VISIBLE);
				slideBar.setVisibility(View.GONE);

				adapter.setMode(ExpCompanyListAdapter.MODE_SEARCH);
				filterData(s.toString());
				// Refresh is off while filtering, so a reload cannot replace the filtered rows.
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}
	}
}
