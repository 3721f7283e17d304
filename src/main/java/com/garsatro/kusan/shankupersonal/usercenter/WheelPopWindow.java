/*
 * A bottom popup that picks a province, city and district on three NumberPicker wheels, backed by
 * one JSONArray parsed from the raw region resource. Each province object holds a "cities" array,
 * and each city holds a "districts" array. Each wheel's value is an index into the array currently
 * shown on it, so a change higher up must refill the wheels below it and reset them to 0 before
 * anything is read. Confirming reads the three selected objects and passes their names and the
 * district's "zipcode" to the callback, then closes the popup. Any JSONException is rethrown as
 * IllegalStateException.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.garsatro.kusan.shankupersonal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * 省市区三级滚轮，数据来自res/raw/region.json；确定时通过WheelPopDataBack返回省、市、区和邮编
 */
public class WheelPopWindow extends PopupWindow implements NumberPicker.OnValueChangeListener {
    /**
     * The district wheel gets no change listener because its value is only read in confirm().
     */
    private NumberPicker provinceWheel, cityWheel, districtWheel;
    /**
     * Parsed once in the constructor; province() and city() index into it with the wheel values.
     */
    private JSONArray provinces;
    private WheelPopDataBack dataBack;

    public WheelPopWindow(Context context, WheelPopDataBack dataBack) {
        super(context);
        this.dataBack = dataBack;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_wheel, null);
        provinceWheel = (NumberPicker) contentView.findViewById(R.id.wheel_province);
        cityWheel = (NumberPicker) contentView.findViewById(R.id.wheel_city);
        districtWheel = (NumberPicker) contentView.findViewById(R.id.wheel_district);
        provinceWheel.setOnValueChangedListener(this);
        cityWheel.setOnValueChangedListener(this);
        contentView.findViewById(R.id.wheel_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        InputStream in = context.getResources().openRawResource(R.raw.region);
        try {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // resource as a single token.
            provinces = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            fill(provinceWheel, provinces);
            // Relies on fill() having set the province wheel to 0, so the first province's cities
            // and districts are shown.
            fillCities();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Colour 0 gives the popup a fully transparent background.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.AnimTools);
    }

    /**
     * Shows the "name" of each object in items, in array order, and selects index 0. The items
     * array must not be empty: it would give a max value of -1.
     */
    private void fill(NumberPicker wheel, JSONArray items) throws JSONException {
        String[] names = new String[items.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.getJSONObject(i).getString("name");
        }
        // 先清空显示值，否则新数组比旧的最大值短时会越界
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        // Resetting to 0 keeps dependent lookups in range. For example, city 4 of a province with
        // 5 cities, followed by a switch to a province with 2 cities, would otherwise index past
        // the new array.
        wheel.setValue(0);
    }

    private JSONObject province() throws JSONException {
        // The wheel value is used directly as the array index.
        return provinces.getJSONObject(provinceWheel.getValue());
    }

    private JSONObject city() throws JSONException {
        return province().getJSONArray("cities").getJSONObject(cityWheel.getValue());
    }

    private void fillCities() throws JSONException {
        // This order is required: the city wheel must be refilled and reset first, because city()
        // reads its value to pick the districts.
        fill(cityWheel, province().getJSONArray("cities"));
        fill(districtWheel, city().getJSONArray("districts"));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        try {
            // Only the province and city wheels have this listener, so the else branch always
            // handles the city wheel.
            if (picker == provinceWheel) {
                fillCities();
            } else {
                fill(districtWheel, city().getJSONArray("districts"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void confirm() {
        try {
            // The zipcode comes from the district object, not from the city or province.
            JSONObject district = city().getJSONArray("districts").getJSONObject(districtWheel.getValue());
            dataBack.onData(province().getString("name"), city().getString("name"),
                    district.getString("name"), district.getString("zipcode"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Not reached if the JSON lookups above throw, so the popup then stays open.
        dismiss();
    }

    /**
     * Called once per confirm, with the province, city and district names and then the district
     * zipcode.
     */
    public interface WheelPopDataBack {
        void onData(String currentProviceName, String currentCityName, String currentDistrictName,
                    String currentZipCode);
    }
}
