/*
 * Shows the address list with a footer row that opens ModifyAddressActivity when tapped. The
 * adapter is built in initData and attached in assignViews, so initData must run first; the JSON,
 * error and reload hooks do nothing here.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.usercenter.adapter.AddressListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity implements View.OnClickListener{
    private ListView listView;
    private AddressListAdapter adapter;
    private View listFooter;

    @Override
    protected void initData() {
        adapter = new AddressListAdapter(this);
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_address_list);
        setTitle("我的地址");
        listView = (ListView) findViewById(R.id.address_listview);
        // Inflating with a null parent means the footer root's layout_ attributes from the XML are
        // not applied.
        listFooter = LayoutInflater.from(this).inflate(R.layout.address_listview_footer, null);
        listFooter.setOnClickListener(this);
        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView to work.
        listView.addFooterView(listFooter);
        listView.setAdapter(adapter);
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
    public void onClick(View v) {
        if (v == listFooter){
            gotoActivity(ModifyAddressActivity.class);
        }
    }



}
