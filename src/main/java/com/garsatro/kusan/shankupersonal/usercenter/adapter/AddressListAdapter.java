/*
 * A list adapter that reuses or inflates a one-line row and shows each item's String.valueOf text.
 */
package com.garsatro.kusan.shankupersonal.usercenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;

/**
 * 地址列表，每个地址一行
 */
public class AddressListAdapter extends BaseListAdapter {

    public AddressListAdapter(Context context) {
        super(context);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.address_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.address_item_txt)).setText(String.valueOf(getItem(position)));
        return convertView;
    }
}
