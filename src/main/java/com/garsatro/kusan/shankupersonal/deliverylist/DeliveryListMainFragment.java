/*
 * Fragment form of the two-tab delivery screen. It holds the approaching and history list
 * fragments in a ViewPager, with clickable titles and a sliding cursor under them. initData
 * creates the fragments and empty lists, and assignViews wires the widgets found in the inflated
 * view. On each page change, the listener animates the cursor starting from the stored
 * currentIndex, then calls bottomSet to recolor the titles and store the new index. The JSON and
 * reload callbacks required by BaseFragment have empty bodies here.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragment;
import com.garsatro.kusan.shankupersonal.frame.base.MyFragmentPagerAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. 快件列表总界面
 */
public class DeliveryListMainFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The root inflated in onCreateView. assignViews looks up every widget through it.
     */
    private View view;


    public static DeliveryListMainFragment newInstance(String param1, String param2) {
        DeliveryListMainFragment fragment = new DeliveryListMainFragment();
        return fragment;
    }

    public DeliveryListMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_delivery_list_main, container, false);
        // view is stored before super.onCreateView runs. assignViews reads widgets from view, so
        // view has to be set before anything reaches that method.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void initData() {
        // The lists are created here and filled in assignViews. Calling assignViews first would
        // throw a NullPointerException.
        approachFragment = ApproachDeliveryListFragment.newInstance();
        historyFragment = HistoryDeliveryListsFragment.newInstance();
        titles = new ArrayList<>();
        fragmentList = new ArrayList<>();
    }

    @Override
    protected void assignViews() {
        approachingTxt = (TextView) view.findViewById(R.id.delivery_approaching_txt);
        historyTxt = (TextView) view.findViewById(R.id.delivery_history_txt);
        cursor = (ImageView) view.findViewById(R.id.delivery_cursor_img);
        mPager = (ViewPager) view.findViewById(R.id.delivery_viewpager);
        titles.add(approachingTxt);
        titles.add(historyTxt);
        for (int i = 0; i < titles.size(); i++) {
            // The listener's index equals the page index, since titles and fragmentList are both
            // ordered approaching, then history.
            titles.get(i).setOnClickListener(new clickListener(i));
        }
        // Needs both titles present, because it divides by their count. Must also precede
        // initPager, since the page listener copies bmpW and offset when it is created.
        InitCursor();
        fragmentList.add(approachFragment);
        fragmentList.add(historyFragment);

        initPager();

    }


    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses the hosting activity's window metrics, so the fragment must be attached. With two
     * titles on a 720 px display, the cursor becomes 360 px wide and offset = (360 - 360) / 2 = 0.
     */
    protected void InitCursor() {
        int count = titles.size();
        DisplayMetrics dm = new DisplayMetrics(); // 获取分辨率
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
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
        // The pages are registered with the activity's fragment manager, not with this fragment's
        // child manager.
        mPager.setAdapter(new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager(), fragmentList));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPager.setCurrentItem(0);
        // Overrides the limit set above, leaving 2, which keeps both pages alive.
        mPager.setOffscreenPageLimit(2);
    }


    /**
     * 底部切换
     */
    private void bottomSet(int i) {
        // The old title is found through currentIndex before it is overwritten. onPageSelected
        // relies on reading the old value first, for the animation start.
        titles.get(currentIndex).setTextColor(getColorInRes(R.color.light_black));
        titles.get(i).setTextColor(getColorInRes(R.color.main_color));
        currentIndex = i;
    }


    protected ViewPager mPager;
    protected ImageView cursor;
    protected ArrayList<Fragment> fragmentList;
    protected ArrayList<TextView> titles;
    /**
     * 0 matches the first page, selected in initPager.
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
         * Tab-to-tab distance, computed once at construction. offset 0 and bmpW 360 give one =
         * 360.
         */
        private int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageSelected(int arg0) {
            // Going from page 1 back to page 0 animates x from 360 to 0. Fill-after leaves the
            // cursor at 0.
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
            // A real page change triggers onPageSelected, which animates and recolors. The
            // following bottomSet recolors the same index again.
            mPager.setCurrentItem(index);
            bottomSet(index);

        }

    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {

    }

    @Override
    protected void handleNull(String errorMessage, int action) {

    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {

    }

    @Override
    protected void reloadData() {

    }
}
