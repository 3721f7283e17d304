/*
 * Base screen for a ViewPager of fragments, with a row of tab titles and a sliding cursor image
 * beneath them. A subclass fills titles, fragmentList, mPager and cursor after initData, then
 * calls initTitles, InitCursor and initPager. InitCursor must come before initPager because the
 * page-change listener reads the cursor step once, when it is created. Tapping a title or swiping
 * selects a page, and bottomSet moves the highlight colour from the old title to the new one.
 */
package com.garsatro.kusan.shankupersonal.home;

import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragmentActivity;
import com.garsatro.kusan.shankupersonal.frame.base.MyFragmentPagerAdapter;

import java.util.ArrayList;

public class HomeBaseViewPagerActivity extends BaseFragmentActivity {
	protected ArrayList<TextView> titles;
	protected ViewPager mPager;
	protected ArrayList<Fragment> fragmentList;
	protected ImageView cursor;
	private int currentIndex;
	private int offset;
	private int bmpW;
	
	@Override
	protected void assignViews() {
		
	}

	@Override
	protected void initData() {
		titles = new ArrayList<TextView>();
		fragmentList = new ArrayList<Fragment>();
	}
	
	protected void initTitles(){
		for(int i = 0; i < titles.size(); i++){
			titles.get(i).setOnClickListener(new clickListener(i));
		}
	}
	
	protected void InitCursor(){
		int count = titles.size();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = cursor.getLayoutParams();
		// The cursor is one tab wide: on a 1080-pixel screen with 3 titles it is 360 pixels.
		// titles must be non-empty, since count divides the width.
		lp.width = dm.widthPixels/count;
		cursor.setLayoutParams(lp);
		bmpW = dm.widthPixels/count;
		// Because bmpW equals the tab width, offset works out to 0, so the cursor starts at the
		// left edge.
		offset = (dm.widthPixels/count - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}
	
	protected void initPager(){
		mPager.setOffscreenPageLimit(fragmentList.size());
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPager.setCurrentItem(0);
	}
	
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * One tab width in pixels (360 in the example above), fixed when initPager creates this
		 * listener.
		 */
		private int one = offset * 2 + bmpW;
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// Slides from the old tab's x position to the new one; for example, from tab 0 to tab
			// 2 it moves from 0 to 720.
			Animation animation = new TranslateAnimation(currentIndex*one, one*arg0, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(200);
			cursor.startAnimation(animation);
			bottomSet(arg0);
		}
	}
	
	/**
	 * 当前button显示选中效果
	 */
	private class clickListener implements View.OnClickListener{
		int index;
		
		public clickListener(int i) {
			index = i;
		}
		
		@Override
		public void onClick(View arg0) {
			mPager.setCurrentItem(index);
			bottomSet(index);
		}
	}
	
	private void bottomSet(int i){
		titles.get(currentIndex).setTextColor(getColorInRes(R.color.light_black));
		titles.get(i).setTextColor(getColorInRes(R.color.main_color));
		currentIndex = i;
	}
}
