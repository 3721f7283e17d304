/*
 * Binds Delivery rows to list item views, showing each row's logo, sender phone and cabinet
 * address. The mode given at construction decides, when each item view is first inflated, whether
 * its right-arrow button is shown. Rows live in the base class list, which remove edits directly
 * before asking the list to redraw.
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

public class DeliveryListAdapter extends BaseListAdapter {

    private int mode;
    private LogoLoaderHelper helper;

    /**
     * MODE_APPROACHING shows the arrow button and MODE_QRCODE hides it; any other value leaves the
     * visibility set in the layout.
     */
    public static final int MODE_APPROACHING = 0;
    public static final int MODE_QRCODE = 2;

    public DeliveryListAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
        helper = LogoLoaderHelper.getInstance(context);
    }
    public void remove(Delivery d) {
        list.remove(d);
        notifyDataSetChanged();
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the view lookups only for new rows; recycled views reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.delivery_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Delivery delivery = (Delivery) getItem(position);
        // Loading the logo for the row's URL is left to the shared helper.
        helper.display(delivery.getLogoUrl(), holder.logoImg);
        holder.nameTxt.setText("派件人：" + delivery.getSenderPhone());
        holder.addressTxt.setText("地址：" + delivery.getCabinetAddress());
        return convertView;
    }

    private class ViewHolder {
        private ImageView logoImg;
        private TextView nameTxt;
        private TextView addressTxt;

        public ViewHolder(View v) {
            logoImg = (ImageView) v.findViewById(R.id.delivery_listitem_logo_img);
            nameTxt = (TextView) v.findViewById(R.id.delivery_listitem_name_txt);
            addressTxt = (TextView) v.findViewById(R.id.delivery_listitem_address_txt);

            if (mode == MODE_APPROACHING) {
                v.findViewById(R.id.delivery_listitem_toright_btn).setVisibility(View.VISIBLE);
            } else if (mode == MODE_QRCODE) {
                v.findViewById(R.id.delivery_listitem_toright_btn).setVisibility(View.GONE);

            }
        }
    }
}
