/*
 * Lets the user type or scan a waybill number and reopen earlier queries. A typed number is sent
 * to ExpCompanyListActivity as postid, and the scan button starts CaptureActivity in query mode.
 * On every resume the history list is rebuilt from LogisticsSP, newest first. Tapping a row opens
 * LogisticsActivity with that entry's stored number, courier code, name and logo. A text watcher
 * shows either the scan button or the clear button, depending on whether the input is empty.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMainActivity extends BaseActivity implements View.OnClickListener {
    private EditText numEdt;
    private Button zxingBtn;
    private Button searchBtn;
    private ListView listview;
    private Button clearBtn;
    private LogisticsHistoryListAdapter adapter;
    private LogisticsSP sp;

    @Override
    protected void onResume() {
        super.onResume();
        getDataFromSP();
    }

    @Override
    protected void initData() {
        // assignViews hands this adapter to the ListView, so it has to exist before the views are
        // assigned.
        adapter = new LogisticsHistoryListAdapter(this);
        sp = LogisticsSP.getInstance(this);
    }

    /**
     * 从SharePreferences中读取数据
     */
    private void getDataFromSP() {
        // Emptied first so that a reload replaces the rows instead of appending a second copy.
        adapter.clear();
        //取出SP中所有数据
        List<Map.Entry<String, String>> data = new ArrayList<Map.Entry<String, String>>(sp.getAll().entrySet());
        //根据数据中time字段进行降序排列
        Collections.sort(data, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> minuend, Map.Entry<String, String> subtractor) {
                int time = 0;
                try {
                    JSONObject o = new JSONObject(subtractor.getValue());
                    String subtractorTime = o.getString(sp.SP_TIME);
                    JSONObject object = new JSONObject(minuend.getValue());
                    String minuendTime = object.getString(sp.SP_TIME);
                    time = subtractorTime.compareTo(minuendTime);//降序
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return time;
            }
        });

        //添加数据到Adapter
        for (int i = 0; i < data.size(); i++) {
            // Only the values are added, because each value already carries its own waybill
            // number.
            adapter.addData(data.get(i).getValue());
        }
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

    @Override
    protected void reloadData() {

    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_query_main);
        setTitle("快递查询");
        numEdt = (EditText) findViewById(R.id.query_num_edt);
        zxingBtn = (Button) findViewById(R.id.query_zxing_btn);
        searchBtn = (Button) findViewById(R.id.query_search_btn);
        listview = (ListView) findViewById(R.id.query_listview);
        clearBtn = (Button) findViewById(R.id.query_clear_btn);

        numEdt.addTextChangedListener(new MyTextWatcher());
        searchBtn.setOnClickListener(this);
        zxingBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject object = null;
                try {
                    // The stored fields are forwarded as the extras postid, type,
                    // expCompany_shortName and logo. If any field is missing, the JSONException
                    // skips the launch.
                    object = new JSONObject((String) adapter.getItem(position));
                    Intent intent = new Intent(QueryMainActivity.this, LogisticsActivity.class);
                    intent.putExtra("postid", object.getString(sp.SP_NUM));
                    intent.putExtra("type", object.getString(sp.SP_expCompany_pinyin));
                    intent.putExtra("expCompany_shortName", object.getString(sp.SP_expCompany_shortName));
                    intent.putExtra("logo", object.getString(sp.SP_expCompany_logo));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 按键监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v == searchBtn) {
            // Only an empty field is rejected; input made only of spaces passes through as postid.
            if (TextUtils.isEmpty(numEdt.getText().toString())) {
                showToast("请先输入运单号");
            } else {
                Intent intent = new Intent(this, ExpCompanyListActivity.class);
                intent.putExtra("postid", numEdt.getText().toString());
                startActivity(intent);
            }
        } else if (v == zxingBtn) {
            Intent intent = new Intent(this, CaptureActivity.class);
            // The scanner is started without a result callback; the mode is read only by
            // CaptureActivity.
            intent.putExtra(CommonValue.ZXING_MODE, CommonValue.MODE_QUERY_KD);
            startActivity(intent);
        } else if (v == clearBtn) {
            // Clearing the text fires the watcher, which swaps the scan button back in.
            numEdt.setText("");
        }
    }

    /**
     * 本类监听
     */
    private class MyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly one of the two buttons is visible: scan when the field is empty, clear when
            // it holds text.
            if (TextUtils.isEmpty(numEdt.getText().toString())) {
                zxingBtn.setVisibility(View.VISIBLE);
                clearBtn.setVisibility(View.GONE);
            } else {
                zxingBtn.setVisibility(View.GONE);
                clearBtn.setVisibility(View.VISIBLE);
            }
        }
    }

}
