package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseListAdapter;
import com.garsatro.kusan.shankupersonal.frame.utils.LogoLoaderHelper;

/**
 * Adapter for the company list; in MODE_ALL it draws a "常用快递" header on row 0 when that row is a
 * common company, a letter header at the first row of each letter, and hides the divider before a
 * new letter.
 */
public class ExpCompanyListAdapter extends BaseListAdapter implements
		SectionIndexer {

	private LogoLoaderHelper helper;

	public static final int MODE_ALL = 0;
	public static final int MODE_SEARCH = 1;

	private int mode;

	public ExpCompanyListAdapter(Context context) {
		super(context);
		helper = LogoLoaderHelper.getInstance(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.expcompany_list_item,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ExpCompany company = (ExpCompany) getItem(position);
		helper.display(company.getLogoUrl(), holder.logoImg);
		/**** title、分割线 *****/
		holder.nameTxt.setText(company.getExpCompany_shortName());
		if (mode == MODE_ALL) {
			// Row 0 is the start of the common group when that group is not empty; otherwise it
			// starts its letter.
			if (position == 0 && company.getExpCompany_status() == 1) {
				holder.sectionTxt.setVisibility(View.VISIBLE);
				holder.sectionTxt.setText("常用快递");
				holder.dividerLineTxt.setVisibility(View.VISIBLE);
			} else {
				// 当前分类下的字母char
				int section = getSectionForPosition(position);
				// 当前分类首次出现的position
				int sectionPosition = getPositionForSection(section);
				// The last row has no next row to compare; it ends its letter, so it has no divider.
				if (position < getCount() - 1) {
					int nextSectionPostion = getPositionForSection(getSectionForPosition(position + 1));
					// 该分类下的最后一项，则不显示分割线
					if (position == nextSectionPostion - 1) {
						holder.dividerLineTxt.setVisibility(View.GONE);
					} else {
						holder.dividerLineTxt.setVisibility(View.VISIBLE);
					}
				} else {
					holder.dividerLineTxt.setVisibility(View.GONE);
				}
				if (position == sectionPosition) {
					holder.sectionTxt.setVisibility(View.VISIBLE);
					holder.sectionTxt.setText(""
							+ company.getExpCompany_pinyin().toUpperCase()
									.charAt(0));
				} else {
					holder.sectionTxt.setVisibility(View.GONE);
				}
			}
		} else {
			holder.sectionTxt.setVisibility(View.GONE);
			holder.dividerLineTxt.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {

		private TextView sectionTxt;
		private TextView dividerLineTxt;

		private ImageView logoImg;
		private TextView nameTxt;

		public ViewHolder(View v) {
			logoImg = (ImageView) v.findViewById(R.id.expcompany_item_logo_img);
			nameTxt = (TextView) v.findViewById(R.id.expcompany_item_name_txt);
			sectionTxt = (TextView) v
					.findViewById(R.id.expcompany_item_section_txt);
			dividerLineTxt = (TextView) v
					.findViewById(R.id.expcompany_item_divider_line);
		}
	}

	/**
	 * Returns no sections, so the letters come from the SlideBar, not the ListView fast scroller.
	 */
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	/**
	 * Takes a character code as the section, e.g. 'B' = 66, and returns the first status 0 row
	 * whose upper-cased pinyin starts with it, or -1.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i = 0; i < getCount(); i++) {
			ExpCompany company = (ExpCompany) list.get(i);
			if (company.getExpCompany_status() == 0) {
				String sortStr = company.getExpCompany_pinyin();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Common rows are all section 0; other rows use the first pinyin character code, so an empty
	 * pinyin throws here.
	 */
	@Override
	public int getSectionForPosition(int position) {
		ExpCompany company = (ExpCompany) list.get(position);
		return company.getExpCompany_status() == 1 ? 0 : (int) company
				.getExpCompany_pinyin().toUpperCase().charAt(0);
	}
}
