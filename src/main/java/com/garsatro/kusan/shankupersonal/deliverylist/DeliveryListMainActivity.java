/*
 * Shows two delivery-list pages, approaching and history, in a ViewPager with a row of title
 * TextViews and a sliding ImageView cursor under them. initData creates the page fragments and two
 * empty lists, and assignViews then fills those lists, sizes the cursor and builds the pager.
 * Selecting a page, by swiping or by tapping a title, ends in bottomSet. bottomSet recolors the
 * titles and records the new currentIndex. On a page change, onPageSelected first uses the old
 * currentIndex to slide the cursor from the old tab to the new one.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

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

public class DeliveryListMainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * assignViews adds to titles and fragmentList, so these lists must exist before it runs, or it
     * throws a NullPointerException.
     */
    @Override
    protected void initData() {
        approachFragment = ApproachDeliveryListFragment.newInstance();
        historyFragment = HistoryDeliveryListsFragment.newInstance();
        titles = new ArrayList<>();
        fragmentList = new ArrayList<>();
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_delivery_list_main);
        setTitle("我的快件");
        approachingTxt = (TextView) findViewById(R.id.delivery_a_approaching_txt);
        historyTxt = (TextView) findViewById(R.id.delivery_a_history_txt);
        cursor = (ImageView) findViewById(R.id.delivery_a_cursor_img);
        mPager = (ViewPager) findViewById(R.id.delivery_a_viewpager);
        titles.add(approachingTxt);
        titles.add(historyTxt);
        // Each title's index is also its page index, because titles and fragmentList are filled in
        // the same order.
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setOnClickListener(new clickListener(i));
        }
        // InitCursor divides by titles.size(), so both titles must be added first. It must also
        // run before initPager, because MyOnPageChangeListener reads bmpW and offset when it is
        // constructed.
        InitCursor();
        fragmentList.add(approachFragment);
        fragmentList.add(historyFragment);

        initPager();
    }

    /**
     * Makes the cursor one tab wide and places it at the start of the first tab. On a 1080 px
     * screen with two titles, bmpW = 540 and offset = (540 - 540) / 2 = 0.
     */
    protected void InitCursor() {
        int count = titles.size();
        DisplayMetrics dm = new DisplayMetrics(); // 获取分辨率
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = cursor.getLayoutParams();
        params.width = dm.widthPixels / count;
        cursor.setLayoutParams(params);
        bmpW = dm.widthPixels / count;// 获取图片宽度
        int screenW = dm.widthPixels;// 获取分辨率宽度
        offset = (screenW / count - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * 初始化ViewPager
     */
    protected void initPager() {
        mPager.setOffscreenPageLimit(fragmentList.size());
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPager.setCurrentItem(0);
        // This later call replaces the earlier limit, so 2 is the limit in effect. With two pages,
        // both fragments stay alive.
        mPager.setOffscreenPageLimit(2);
    }

    /**
     * 底部切换
     */
    private void bottomSet(int i) {
        // currentIndex is updated only after the old title is reset. onPageSelected reads
        // currentIndex as the animation start before it calls this method.
        titles.get(currentIndex).setTextColor(getColorInRes(R.color.light_black));
        titles.get(i).setTextColor(getColorInRes(R.color.main_color));
        currentIndex = i;
    }

    protected ViewPager mPager;
    protected ImageView cursor;
    protected ArrayList<Fragment> fragmentList;
    protected ArrayList<TextView> titles;
    /**
     * Starts at 0, the page selected in initPager.
     */
    private int currentIndex;
    private ApproachDeliveryListFragment approachFragment;
    private TextView approachingTxt;
    private TextView historyTxt;
    private HistoryDeliveryListsFragment historyFragment;
    private int bmpW;// 动画图片宽度
    private int offset;// 动画图片偏移量

    /**
     * ViewPager切换效果
     *
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * The distance between two tab positions, fixed when the listener is built. With offset 0
         * and bmpW 540, one = 540.
         */
        private int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageSelected(int arg0) {
            // Moving from page 0 to page 1 slides the cursor from x = 0 to x = 540. Fill-after
            // keeps it at the end position.
            Animation animation = new TranslateAnimation(currentIndex * one, one * arg0, 0, 0);
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
            cursor.startAnimation(animation);
            bottomSet(arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 头部点击监听
     *
     */
    private class clickListener implements View.OnClickListener {

        int index = 0;

        public clickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Changing the item fires onPageSelected, which animates the cursor and recolors the
            // titles. bottomSet then repeats the recolor for the same index.
            mPager.setCurrentItem(index);
            bottomSet(index);

        }

    }
}
