/*
 * List adapter that shows past deliveries. Each row has a logo loaded through the LogoLoaderHelper
 * instance plus the sender phone and cabinet address. Rows reuse their inflated view and a
 * ViewHolder stored in its tag.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;
import com.garsatro.kusan.shankupersonal.frame.utils.LogoLoaderHelper;

public class HistoryDeliveryListAdapter extends BaseListAdapter {
    private LogoLoaderHelper helper;

    public HistoryDeliveryListAdapter(Context context) {
        super(context);
        helper = LogoLoaderHelper.getInstance(context);
    }

    /**
     * Removes the first element equal to d from the inherited list. It refreshes the views whether
     * or not anything was removed.
     */
    public void remove(Delivery d) {
        list.remove(d);
        notifyDataSetChanged();
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when none is recycled. A recycled row already carries its
        // ViewHolder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.delivery_list_item_history, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The items are expected to be Delivery objects. Any other type fails this cast.
        final Delivery delivery = (Delivery) getItem(position);
        helper.display(delivery.getLogoUrl(), holder.logoImg);
        holder.nameTxt.setText("派件人：" + delivery.getSenderPhone());
        holder.addressTxt.setText("地址：" + delivery.getCabinetAddress());
        return convertView;
    }

    /**
     * Caches the three child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView logoImg;
        private TextView nameTxt;
        private TextView addressTxt;

        public ViewHolder(View v) {
            logoImg = (ImageView) v.findViewById(R.id.delivery_listitem_logo_img);
            nameTxt = (TextView) v.findViewById(R.id.delivery_listitem_name_txt);
            addressTxt = (TextView) v.findViewById(R.id.delivery_listitem_address_txt);
        }
    }
}
