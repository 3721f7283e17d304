/*
 * Home tab showing an auto-scrolling banner, a count of waiting deliveries, and shortcut tiles to
 * pickup, map, tracking, the delivery list and QR scanning. initData builds the banner pages and
 * dots, and assignViews binds the views and wires the pager. Each onResume posts the count request
 * and starts the banner timer, which onStop and touch events cancel. The banner loops by padding
 * the page list with a copy of the last picture in front and the first picture at the end. A
 * background ScrollTask advances curIndex and a Handler moves the pager, while
 * MyPageChangeListener snaps the padded ends back to the real pages and updates the dots. Both
 * share curIndex under a lock on viewPager.
 */
package com.garsatro.kusan.shankupersonal.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListMainActivity;
import com.garsatro.kusan.shankupersonal.deliverylist.QrcodeDeliveryListActivity;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragment;
import com.garsatro.kusan.shankupersonal.frame.base.ViewPagerAdapter;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.home.logisitcs.QueryMainActivity;
import com.garsatro.kusan.shankupersonal.home.map.MapActivity;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private static final int ACTION_NUM = 0;//全部快递数量
	/**
	 * There are three banner pictures and one dot for each. Changing this length changes both the
	 * padded page count (length + 2) and the dot count.
	 */
	private static final int[] pics = { R.mipmap.banner,R.mipmap.banner,R.mipmap.banner, };
    private ViewPager viewPager;//广告栏
    private ViewPagerAdapter vpAdapter;
    private ArrayList<View> imageViews,dots;// 滑动图像视图集
    private static final int ACTION_AD = 1;//广告栏
    private int curIndex;//当前页索引
    private int oldIndex;//旧的索引
    private LinearLayout getDepositLL;//快递上门框
    private LinearLayout LBSLL;//LBS框
    private LinearLayout logisticsLL;//物流追踪框
    private Button numBtn;//快递件数图标
    private TextView numTxt;//快递件数数值
    private ImageView lbsImg;//lbs图标
    private ImageView logiticsImg;//物流图标
    private Button zxingBtn;//二维码扫描按钮
    private ImageView msgDotImg;//消息提示红点图标
    private ImageView getImg;//上门取件图标
    private TextView getTxt;//上门取件文字
    private TextView lbsTxt;//lbs文字
    private TextView logiticsTxt;//物流文字
    private LinearLayout dotsLL;
    private View view;

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_new, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * 切换当前显示的图片
     */
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that created the fragment, so the pager is moved there
        // even though ScrollTask runs on the executor thread. The message carries nothing; the
        // target page is read from curIndex.
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(curIndex);// 切换当前显示的图片
        }
    };

    // 当Activity不可见的时候停止切换
    private boolean isAutoRunning = false;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * The flag keeps repeated resumes and touch releases from starting a second timer. Each start
     * needs a new executor because onPagePause shuts the old one down. The first scroll comes 3
     * seconds after the start.
     */
    private void startAd() {
        if (!isAutoRunning) {
            scheduledExecutorService = Executors
                    .newSingleThreadScheduledExecutor();
            // 每三秒钟切换一次图片显示
            scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3,
                    3, TimeUnit.SECONDS);
            isAutoRunning = true;
        }
    }

    public void onPageResume() {
        startAd();
    }

    /**
     * Shutdown stops further ticks but keeps the executor reference; clearing isAutoRunning lets
     * the next startAd create a fresh one.
     */
    public void onPagePause() {
        // 当滑动或不可见时停止广告栏
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            isAutoRunning = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requestData();
        onPageResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        onPagePause();
    }

    @Override
    protected void initData() {
        // 滑动图像视图集，首尾各多一张用于循环
        imageViews = new ArrayList<View>();
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // With 3 pictures this builds 5 pages: index 0 shows picture 2, indexes 1 to 3 show
        // pictures 0 to 2, and index 4 shows picture 0 again.
        for (int i = 0; i < pics.length + 2; i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(imageParams);

            if (i == 0) {
                iv.setBackgroundResource(pics[pics.length - 1]);
            } else if (i == pics.length + 1) {
                iv.setBackgroundResource(pics[0]);
            }else{
                iv.setBackgroundResource(pics[i - 1]);
            }
            imageViews.add(iv);
        }
        vpAdapter = new ViewPagerAdapter(imageViews);
        // 点：灰色/点中
        dots = new ArrayList<View>();
        // Each dot is 12 by 12 raw pixels, not density-scaled, with 3 pixels of margin on each
        // side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                12, 12);
        layoutParams.setMargins(3, 0, 3, 0);
        for(int i = 0; i < pics.length; i++) {
            Button b = new Button(getActivity());
            b.setLayoutParams(layoutParams);
            b.setBackgroundResource(R.drawable.dot_normal);
            dots.add(b);
        }
    }

    @Override
    protected void assignViews() {
        getDepositLL = (LinearLayout) view.findViewById(R.id.home_icon_get_deposit_ll);
        LBSLL = (LinearLayout) view.findViewById(R.id.home_icon_lbs_ll);
        logisticsLL = (LinearLayout) view.findViewById(R.id.home_icon_logisitcs_ll);
        numBtn = (Button) view.findViewById(R.id.home_num_btn);
        numTxt = (TextView) view.findViewById(R.id.home_num_txt);
        zxingBtn = (Button) view.findViewById(R.id.home_zxing_btn);
        viewPager = (ViewPager) view.findViewById(R.id.home_viewpager);
        dotsLL = (LinearLayout) view.findViewById(R.id.home_viewpager_dots_ll);
        msgDotImg = (ImageView) view.findViewById(R.id.common_title_msg_dot_img);

        getImg = (ImageView) view.findViewById(R.id.home_icon_get_deposit_img);
        lbsImg = (ImageView) view.findViewById(R.id.home_icon_lbs_img);
        logiticsImg = (ImageView) view.findViewById(R.id.home_icon_logisitcs_img);
        getTxt = (TextView) view.findViewById(R.id.home_get_txt);
        lbsTxt = (TextView) view.findViewById(R.id.home_lbs_txt);
        logiticsTxt = (TextView) view.findViewById(R.id.home_logistics_txt);

        getDepositLL.setOnClickListener(this);
        LBSLL.setOnClickListener(this);
        logisticsLL.setOnClickListener(this);
        numBtn.setOnClickListener(this);
        zxingBtn.setOnClickListener(this);
        viewPager.setOnTouchListener(new PageTouchListener());

        viewPager.setAdapter(vpAdapter);
        // The pager starts on page 1, the first real picture, so curIndex and oldIndex are both 1
        // and dot curIndex - 1, the first one, is highlighted.
        viewPager.setCurrentItem(1);
        oldIndex = 1;
        curIndex = 1;
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
        for(View v: dots) {
            dotsLL.addView(v);
        }
        dots.get(curIndex - 1).setBackgroundResource(R.drawable.dot_focused);
        ViewTreeObserver vto = getDepositLL.getViewTreeObserver();
        // Sizes the icons and labels from the pickup tile's height once layout has measured it,
        // since getHeight is 0 before then.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layout passes from resizing again.
                getDepositLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = getDepositLL.getHeight();
                // For a 200-pixel tile, this gives a label height of 40 and a pickup icon of 80 by
                // 80. The map and tracking icons get 66 by 66, after truncating 66.67.
                float textHeight = height / 5f;
                ViewGroup.LayoutParams textLp = getTxt.getLayoutParams();
                textLp.height = (int)textHeight;
                getTxt.setLayoutParams(textLp);

                float imgSize = height / 2.5f;
                ViewGroup.LayoutParams imgLp = getImg.getLayoutParams();
                imgLp.height = (int)imgSize;
                imgLp.width = (int)imgSize;
                getImg.setLayoutParams(imgLp);

                imgSize = height / 3f;
                imgLp =lbsImg.getLayoutParams();
                imgLp.height = (int)imgSize;
                imgLp.width = (int)imgSize;
                lbsImg.setLayoutParams(imgLp);
                // Both icons receive the same LayoutParams object, so a later change to it affects
                // both.
                logiticsImg.setLayoutParams(imgLp);
            }
        });
        // Set last, so lazyLoad requests data only after every view above is bound.
        isPrepared = true;
    }

    @Override
    protected void reloadData() {
        requestData();
    }

    @Override
    protected void lazyLoad() {
        // The pager marks the page visible before its view (and sp) exists.
        if (isPrepared) {
            requestData();
        }
    }

    private void requestData(){
        // Without a token nothing is sent, and numTxt keeps its previous text.
        if(!TextUtils.isEmpty(ShanKuApplication.getInstance().getToken())){
            HttpClient client = HttpClient.getInstance();
            RequestParams params = new RequestParams();
            params.put("phone",sp.getPhoneNum());
            params.put("token", ShanKuApplication.getInstance().getToken());
            params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
            // ACTION_NUM tags this request, and analysisJson switches on it to read the count.
            client.post("waitakenum", params, this, ACTION_NUM);
        }
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        switch(action){
            case ACTION_NUM:
                // The reply's data field must be an integer; otherwise getInt throws
                // JSONException, which the signature passes on to the caller.
                int data = obj.getInt("data");
                numTxt.setText(""+data);
                break;
        }
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        showToast(""+obj.get("message"));
    }

    @Override
    public void onClick(View v) {
        if(v == getDepositLL){
            // Pickup, the delivery list and scanning go ahead only when gotoLogin returns false.
            if(!((MainActivity) getActivity()).gotoLogin()){
                // A null cabinet id sends the user to the scanner first; any non-null id skips the
                // scan.
                if(ShanKuApplication.getInstance().getCabinetId() == null){//没有绑定柜子
                    Intent intent = new Intent(getActivity(),CaptureActivity.class);
                    intent.putExtra(CommonValue.ZXING_MODE, CommonValue.MODE_DELIVERY_GET_ALL);//扫二维码绑定柜子
                    startActivity(intent);
                }else{
                    Intent i = new Intent(getActivity(),
                            QrcodeDeliveryListActivity.class);//扫二维码取物
                    startActivity(i);
                }
            }
        }else if(v == LBSLL){
            gotoActivity(MapActivity.class);
        }else if(v == logisticsLL){
            gotoActivity(QueryMainActivity.class);
        }else if(v == numBtn){
            if(!((MainActivity) getActivity()).gotoLogin()){
                gotoActivity(DeliveryListMainActivity.class);
            }
        }else if(v == zxingBtn){
            if(!((MainActivity) getActivity()).gotoLogin()){
                Intent i = new Intent(getActivity(),CaptureActivity.class);
                i.putExtra(CommonValue.ZXING_MODE, CommonValue.MODE_ALL);//扫二维码取物
                startActivity(i);
            }
        }
    }

    /**
     * 替换当前图片点状态
     */
    private void changeDotColor(){
        // oldIndex and curIndex are page indexes starting at 1, so subtracting 1 gives the dot.
        // Both must already be in 1..pics.length, which onPageSelected ensures before calling.
        dots.get(oldIndex - 1).setBackgroundResource(R.drawable.dot_normal);
        dots.get(curIndex - 1).setBackgroundResource(R.drawable.dot_focused);
        oldIndex = curIndex;
    }

    // 触摸时按住不动滑动停止播放
    class PageTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing or dragging stops the timer so it cannot move the page under the finger.
            // Releasing, or any other action such as cancel, starts it again.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // 开始图片滚动
                    onPageResume();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 停止图片滚动
                    onPagePause();
                    break;
                default:
                    onPageResume();
                    break;
            }
            // Returning false leaves the event to the ViewPager, so swiping still works.
            return false;
        }

    }

    // 当前页改变监听器
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Holds the lock that ScrollTask takes, so a tick cannot move curIndex between these
            // lines and changeDotColor.
            synchronized (viewPager) {
                curIndex = arg0;
                // Landing on a padding copy jumps to the real page with the same picture: with 5
                // pages, page 0 becomes 3 and page 4 becomes 1.
                if(arg0 == 0){
                    curIndex = imageViews.size() - 2;
                }else if(arg0 == imageViews.size() - 1){
                    curIndex = 1;
                }
                // The jump is made without animation, so the user does not see the switch from the
                // copy to the real page.
                if (arg0 != curIndex) {
                    viewPager.setCurrentItem(curIndex, false);
                }
                changeDotColor();
            }
        }

    }

    /**
     * 执行图片切换任务
     */
    private class ScrollTask implements Runnable {

        public void run() {
            synchronized (viewPager) {
                // Advances one page, wrapping at the page count. From page 3 of 5 it goes to 4,
                // the padding copy, which onPageSelected then swaps for page 1.
                curIndex = (curIndex + 1) % imageViews.size();
                // The executor thread only updates the index; the empty message makes the Handler
                // move the pager on its own looper.
                handler.obtainMessage().sendToTarget();// 通过Handler切换图片
            }
        }

    }

}
