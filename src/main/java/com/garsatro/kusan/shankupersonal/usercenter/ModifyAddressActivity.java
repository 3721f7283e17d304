/*
 * Edits one address: name, number, region, street and postal code fields. Tapping the region text
 * opens a WheelPopWindow that is created once and reused; the popup reports its choice back
 * through onData, which fills the region text and the postal code. The save text in the title bar
 * closes the screen, and the network hooks are empty.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WheelPopDataBack so the activity can pass itself to the popup as the receiver of the
 * chosen region.
 */
public class ModifyAddressActivity extends BaseActivity implements View.OnClickListener, WheelPopWindow.WheelPopDataBack{
    private TextView saveTxt;
    private EditText nameEdt;
    private EditText numEdt;
    private EditText addressEdt;
    private EditText codeEdt;
    private TextView wheelTxt;
    private WheelPopWindow wheelPop;

    @Override
    protected void initData() {

    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_modify_address);
        setTitle("修改地址");
        nameEdt = (EditText) findViewById(R.id.address_name_edt);
        numEdt = (EditText) findViewById(R.id.address_num_edt);
        wheelTxt = (TextView) findViewById(R.id.address_wheel_txt);
        addressEdt = (EditText) findViewById(R.id.address_address_edt);
        codeEdt = (EditText) findViewById(R.id.address_code_edt);

        wheelTxt.setOnClickListener(this);

        saveTxt = (TextView) findViewById(R.id.common_title_save_txt);
        saveTxt.setVisibility(View.VISIBLE);
        saveTxt.setOnClickListener(this);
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
        if (v == wheelTxt){
            showActionSheet();
        }
        else if (v == saveTxt){
            finish();
        }
    }

    // 显示选项
    private void showActionSheet() {
        // Lazy creation keeps one popup instance for the activity's lifetime; this is passed both
        // as context and as the data callback.
        if (wheelPop == null)
            wheelPop = new WheelPopWindow(this,this);
        wheelPop.showAtLocation(wheelTxt, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onData(String currentProviceName, String currentCityName, String currentDistrictName, String currentZipCode) {
        // Province, city and district are joined with single spaces, e.g. A, B and C become "A B
        // C"; the postal code overwrites whatever was typed in codeEdt.
        wheelTxt.setText(currentProviceName+" "+currentCityName+" "+currentDistrictName);
        codeEdt.setText(currentZipCode);
    }
}
