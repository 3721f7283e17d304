/*
 * Fills one row per Message, reusing recycled row views and formatting each timestamp with a
 * single SimpleDateFormat that the adapter keeps.
 */
package com.garsatro.kusan.shankupersonal.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 消息列表，每条消息一行，日期显示为年月日
 */
public class MessageListAdapter extends BaseListAdapter {

	/**
	 * Shared by all rows; SimpleDateFormat keeps internal state, so it is used only from bindView,
	 * and it formats in the device's default time zone.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	public MessageListAdapter(Context context) {
		super(context);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and every field is set below, so no text from an earlier row
		// stays visible.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_list_item, parent, false);
		}
		// The cast expects the list to hold only Message objects, and anything else throws
		// ClassCastException.
		Message message = (Message) getItem(position);
		((TextView) convertView.findViewById(R.id.message_item_title_txt)).setText(message.getTitle());
		((TextView) convertView.findViewById(R.id.message_item_content_txt)).setText(message.getContent());
		((TextView) convertView.findViewById(R.id.message_item_date_txt)).setText(format.format(new Date(message.getDate())));
		return convertView;
	}
}
