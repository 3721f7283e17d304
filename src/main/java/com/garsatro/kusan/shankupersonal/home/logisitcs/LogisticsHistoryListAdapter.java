/*
 * Shows the saved parcel-tracking history as list rows. Each row is bound from one JSON string
 * produced by LogisticsSP: the row shows the courier logo, the courier's short name and the
 * waybill number. Tapping a row's delete area removes that entry from the list and from the stored
 * preferences together.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;
import com.garsatro.kusan.shankupersonal.frame.utils.LogoLoaderHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsHistoryListAdapter extends BaseListAdapter {
    private LogisticsSP sp;
    private LogoLoaderHelper helper;

    public LogisticsHistoryListAdapter(Context context) {
        super(context);
        sp = LogisticsSP.getInstance(context);
        helper = LogoLoaderHelper.getInstance(context);
    }

    /**
     * A recycled row reuses the holder kept in its tag; otherwise a new row is inflated and
     * tagged. If parsing or any field lookup throws, the row keeps whatever the recycled view last
     * showed.
     */
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.logistics_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject object = null;
        try {
            object = new JSONObject((String) getItem(position));

            // Captured as final so the delete listener removes the stored record whose key is this
            // waybill number.
            final String num = object.getString(sp.SP_NUM);
            helper.display(object.getString(sp.SP_expCompany_logo),holder.logoImg);
            holder.nameTxt.setText(object.getString(sp.SP_expCompany_shortName));
            holder.numTxt.setText(num);
            holder.deleteRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position this row had when it was bound. The row leaves the list
                    // first, then its preference key is dropped, so the screen and storage stay in
                    // step.
                    remove(position);//删除listview数据
                    sp.delete(num);//删除SharedPreferences数据
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the four child views so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        private ImageView logoImg;
        private TextView nameTxt, numTxt;
        private RelativeLayout deleteRL;

        public ViewHolder(View convertView) {
            logoImg = (ImageView) convertView.findViewById(R.id.logistics_history_logo_img);
            nameTxt = (TextView) convertView.findViewById(R.id.logistics_history_name_txt);
            numTxt = (TextView) convertView.findViewById(R.id.logistics_history_num_txt);
            deleteRL = (RelativeLayout) convertView.findViewById(R.id.logistics_history_delete_rl);
        }
    }
}
