/*
 * Draws tracking entries as a vertical timeline. Each row shows a time and a text, and the
 * connector line above the first row and below the last row is hidden. When state is 3 the first
 * row's text is drawn in light_black. Every bind first resets both texts to defaultTextColor, so a
 * recycled row does not keep a colour from an earlier position.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;

public class LogisticsAdapter extends BaseListAdapter {

	/**
	 * Read from the time text of each newly inflated row; it is the colour every bind starts from.
	 */
	private int defaultTextColor;
	/**
	 * Set by LogisticsActivity from the reply's "state" before rows are added.
	 */
	private int state;

	public LogisticsAdapter(Context context) {
		super(context);

	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.logistics_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Logistics lo = (Logistics) getItem(position);
		holder.timeTxt.setText(lo.getTime());
		holder.contentTxt.setText("" + lo.getContent());

		// The reset is needed because a recycled view may have been drawn as row 0 in light_black.
		holder.timeTxt.setTextColor(defaultTextColor);
		holder.contentTxt.setTextColor(defaultTextColor);

		// With three rows, row 0 hides the top line, row 2 hides the bottom line and row 1 shows
		// both. A single row takes this branch, so it keeps its bottom line.
		if (position == 0) {
			holder.lineTopTxt.setVisibility(View.GONE);
			holder.lineBottomTxt.setVisibility(View.VISIBLE);

			if (state == 3) {
				holder.timeTxt.setTextColor(mContext.getResources().getColor(
						R.color.light_black));
				holder.contentTxt.setTextColor(mContext.getResources().getColor(
						R.color.light_black));
			}

		} else if (position == list.size() - 1) {
			holder.lineBottomTxt.setVisibility(View.GONE);
			holder.lineTopTxt.setVisibility(View.VISIBLE);
		} else {
			holder.lineTopTxt.setVisibility(View.VISIBLE);
			holder.lineBottomTxt.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {

		private TextView timeTxt;
		private TextView contentTxt;

		private TextView lineTopTxt;
		private TextView lineBottomTxt;

		public ViewHolder(View v) {
			timeTxt = (TextView) v.findViewById(R.id.logistics_time_txt);
			contentTxt = (TextView) v.findViewById(R.id.logistics_content_txt);

			lineTopTxt = (TextView) v
					.findViewById(R.id.logistics_item_line_top_txt);
			lineBottomTxt = (TextView) v
					.findViewById(R.id.logistics_item_line_bottom_txt);
			// Reading the colour from the row's own view means it follows the layout's default
			// rather than a fixed value.
			defaultTextColor = timeTxt.getTextColors().getDefaultColor();
		}

	}

}
