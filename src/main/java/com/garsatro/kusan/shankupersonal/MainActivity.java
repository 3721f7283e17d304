/*
 * Hosts a three-page ViewPager (home, delivery list, user center) under a bottom tab bar and a
 * title bar that holds a message button with an unread dot. Tab clicks go through setClick. For
 * the delivery and user pages, setClick first calls gotoLogin and switches page only when a phone
 * number, a saved password and a session token all exist. Switching pages recolors the tab text,
 * moves the icon selection, pauses or resumes the home page, and sends raw touch events to the
 * user page while it is shown. Back sends the app to the launcher instead of closing it.
 */
package com.garsatro.kusan.shankupersonal;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.deliverylist.DeliveryListMainFragment;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragmentActivity;
import com.garsatro.kusan.shankupersonal.frame.base.MyFragmentPagerAdapter;
import com.garsatro.kusan.shankupersonal.home.HomeFragment;
import com.garsatro.kusan.shankupersonal.login.GestureVerifyActivity;
import com.garsatro.kusan.shankupersonal.login.RegisteActivity;
import com.garsatro.kusan.shankupersonal.message.MessageCenterActivity;
import com.garsatro.kusan.shankupersonal.usercenter.UserFragment;

import java.util.ArrayList;

public class MainActivity extends BaseFragmentActivity implements
		OnClickListener {
	/**
	 * Intent extra key. When it is true, assignViews opens the registration screen right after the
	 * tabs are built.
	 */
	public static final String IS_RELOAD = "isReload";

	private LinearLayout homeTabLL, deliveryTabLL, userTabLL;
	private TextView homeTxt, deliveryTxt, userTxt;
	private ImageView homeImg, deliveryImg, userImg;
	private RelativeLayout msgRL;
	private ImageView msgDotImg;

	private ArrayList<Fragment> fragments;
	private Fragment homeFragment, deliveryFragment, userFragment;
	private View titleView;
	private ViewPager viewpager;
	private ArrayList<TextView> titles;
	private ArrayList<ImageView> icons;
	/**
	 * Index of the highlighted tab, kept in 0..2. goToPage reads it to clear the old highlight
	 * before overwriting it.
	 */
	private int curIndex;

	/**
	 * Set only while the user page is shown; dispatchTouchEvent forwards every touch to it.
	 */
	private MyTouchListener touchListener;

	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_main);

		findViewById(R.id.common_title_back_rl).setVisibility(View.INVISIBLE);

		titleView = findViewById(R.id.main_title_include);
		msgRL = (RelativeLayout) findViewById(R.id.common_title_msg_rl);
		msgDotImg = (ImageView) findViewById(R.id.common_title_msg_dot_img);
		msgRL.setVisibility(View.VISIBLE);
		msgRL.setOnClickListener(this);

		viewpager = (ViewPager) findViewById(R.id.main_viewpager);

		homeTabLL = (LinearLayout) findViewById(R.id.main_home_tab_ll);
		deliveryTabLL = (LinearLayout) findViewById(R.id.main_msg_tab_ll);
		userTabLL = (LinearLayout) findViewById(R.id.main_user_tab_ll);

		homeTxt = (TextView) findViewById(R.id.main_home_txt);
		deliveryTxt = (TextView) findViewById(R.id.main_msg_txt);
		userTxt = (TextView) findViewById(R.id.main_user_txt);

		homeImg = (ImageView) findViewById(R.id.main_home_img);
		deliveryImg = (ImageView) findViewById(R.id.main_msg_img);
		userImg = (ImageView) findViewById(R.id.main_user_img);

		homeTabLL.setOnClickListener(new txListener(0));
		deliveryTabLL.setOnClickListener(new txListener(1));
		userTabLL.setOnClickListener(new txListener(2));

		// The title and icon lists must be filled before initFragments, because it ends with
		// setClick(0), which indexes both lists.
		initTitles();

		initFragments();

		boolean isReload = getIntent().getBooleanExtra(IS_RELOAD, false);
		if (isReload)
			gotoActivity(RegisteActivity.class);
	}
	
	public void setRead() {
		msgDotImg.setVisibility(View.INVISIBLE);
	}
	
	public void setUnread() {
		msgDotImg.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initData() {
	}

	private void initTitles() {
		titles = new ArrayList<TextView>();
		titles.add(homeTxt);
		titles.add(deliveryTxt);
		titles.add(userTxt);

		icons = new ArrayList<ImageView>();
		icons.add(homeImg);
		icons.add(deliveryImg);
		icons.add(userImg);
	}

	private void initFragments() {
		fragments = new ArrayList<Fragment>();

		homeFragment = HomeFragment.newInstance(null, null);
		deliveryFragment = DeliveryListMainFragment.newInstance(null, null);
		userFragment = UserFragment.newInstance(null, null);

		fragments.add(homeFragment);
		fragments.add(deliveryFragment);
		fragments.add(userFragment);

		viewpager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		viewpager.setCurrentItem(0);
		// A limit of 3 covers all three pages, so none is torn down while off screen.
		viewpager.setOffscreenPageLimit(3);

		setClick(0);
	}

	@Override
	public void onClick(View v) {
		if (v == msgRL) {
			// Opening messages needs a phone number, a token and a saved password for that number.
			// If any of them is empty, gotoLogin picks which screen to open.
			if (TextUtils.isEmpty(sp.getPhoneNum())
					|| TextUtils.isEmpty(ShanKuApplication.getInstance()
							.getToken())
					|| TextUtils
							.isEmpty(sp.getLoginPassword(sp.getPhoneNum()))) {
				gotoLogin();
			} else {
				setRead();
				((UserFragment) userFragment).setRead();
				gotoActivity(MessageCenterActivity.class);
			}
		}
	}

	private void setClick(int index) {
		switch (index) {
		case 0:
			setTitle(getResources().getString(R.string.app_name));
			goToPage(index);
			((HomeFragment) homeFragment).onPageResume();
			titleView.setVisibility(View.VISIBLE);
			touchListener = null;
			break;
		// If gotoLogin opened a login screen, the page stays where it was. The title bar is still
		// made visible and touch forwarding is still turned off.
		case 1:
			if (!gotoLogin()) {
				setTitle("柜子取件");
				goToPage(index);
				((HomeFragment) homeFragment).onPagePause();
			}
			titleView.setVisibility(View.VISIBLE);
			touchListener = null;
			break;
		case 2:
			if (!gotoLogin()) {
				goToPage(index);
				((HomeFragment) homeFragment).onPagePause();
				// The user page hides the shared title bar and receives forwarded touches. When
				// login is required, none of this changes.
				titleView.setVisibility(View.GONE);
				touchListener = ((UserFragment) userFragment).mTouchListener;
			}
			break;
		}
	}

	private void goToPage(int index) {
		viewpager.setCurrentItem(index);

		// Example: moving from tab 0 to tab 2 greys title 0 and colors title 2. When index equals
		// curIndex, both calls hit the same tab and the second one wins.
		titles.get(curIndex).setTextColor(getColorInRes(R.color.light_black));
		titles.get(index).setTextColor(getColorInRes(R.color.main_color));

		icons.get(curIndex).setSelected(false);
		icons.get(index).setSelected(true);

		curIndex = index;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private class txListener implements OnClickListener {
		private int index = 0;

		public txListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			setClick(index);
		}
	}

	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 将touch事件传至子类（此处传给userFragment）
		if (touchListener != null) {
			touchListener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true when it had to open a sign-in screen and false when the user is fully signed
	 * in. A missing phone number or saved password goes to registration. With both present but no
	 * token, it opens gesture verification in login mode.
	 */
	public boolean gotoLogin() {
		boolean flag = true;

		if (TextUtils.isEmpty(sp.getPhoneNum())) {
			gotoActivity(RegisteActivity.class);
		} else if (TextUtils.isEmpty(sp.getLoginPassword(sp.getPhoneNum()))) {
			gotoActivity(RegisteActivity.class);
		} else if (TextUtils.isEmpty(ShanKuApplication.getInstance().getToken())) {
			Intent intent = new Intent(MainActivity.this,
					GestureVerifyActivity.class);
			intent.putExtra(GestureVerifyActivity.ACTION, GestureVerifyActivity.ACTION_LOGIN);
			startActivity(intent);
		} else {
			flag = false;
		}

		return flag;
	}

	/*
	 * 按BACK键后缩小到后台
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Starting the home launcher in a new task moves this task to the background.
			// Returning true stops the default back handling, which would finish the activity.
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
