/*
 * Shows the user's nickname from the application object, and the phone number and photo from
 * settings, refreshing them on every onResume so that changes made on other screens appear on
 * return. MainActivity passes raw touch events to mTouchListener, which stretches the header while
 * the user drags down and restores its height on lift. The message entry opens the message centre
 * and clears both unread dots, but only when MainActivity.gotoLogin returns false. The other
 * entries open the profile screen with the current nickname, the address list and feedback.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.MainActivity;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseFragment;
import com.garsatro.kusan.shankupersonal.frame.utils.PhotoLoaderHelper;
import com.garsatro.kusan.shankupersonal.message.MessageCenterActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心：头像、昵称、手机号，以及个人信息、我的地址、意见反馈入口
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The root inflated in onCreateView, in which assignViews looks up every child view.
     */
    private View view;
    private View headerView;
    private ImageView photoImg;
    private TextView nameTxt, numTxt;
    private ImageView msgDotImg;
    private View msgRL, profileRL, addressRL, feedbackRL;
    /**
     * The header's height recorded at ACTION_DOWN; it stays 0 until then, which stops ACTION_UP
     * from setting a height of 0.
     */
    private int headerHeight;
    private float downY;

    /**
     * 由MainActivity转发的触摸事件：向下拖动时头部拉伸，松手后恢复
     */
    public MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            // The same LayoutParams object is changed and set back, which makes the header lay
            // itself out again.
            ViewGroup.LayoutParams lp = headerView.getLayoutParams();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
                headerHeight = headerView.getHeight();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() > downY) {
                // Half the drag distance is added; for example, a 400 px header dragged from y 100
                // to y 300 becomes 400 + 100 = 500.
                lp.height = headerHeight + (int) (event.getY() - downY) / 2;
                headerView.setLayoutParams(lp);
            } else if (event.getAction() == MotionEvent.ACTION_UP && headerHeight > 0) {
                lp.height = headerHeight;
                headerView.setLayoutParams(lp);
            }
        }
    };

    /**
     * Both parameters are ignored, and each call returns a new fragment with no arguments.
     */
    public static UserFragment newInstance(String param1, String param2) {
        return new UserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is set before super.onCreateView is called and is returned in place of that call's
        // result.
        view = inflater.inflate(R.layout.fragment_user, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void assignViews() {
        ((TextView) view.findViewById(R.id.common_title_txt)).setText("我的");
        // INVISIBLE rather than GONE keeps the back area's space in the title bar.
        view.findViewById(R.id.common_title_back_rl).setVisibility(View.INVISIBLE);
        msgRL = view.findViewById(R.id.common_title_msg_rl);
        msgDotImg = (ImageView) view.findViewById(R.id.common_title_msg_dot_img);
        headerView = view.findViewById(R.id.user_header_rl);
        photoImg = (ImageView) view.findViewById(R.id.user_photo_img);
        nameTxt = (TextView) view.findViewById(R.id.user_name_txt);
        numTxt = (TextView) view.findViewById(R.id.user_num_txt);
        profileRL = view.findViewById(R.id.user_profile_rl);
        addressRL = view.findViewById(R.id.user_address_rl);
        feedbackRL = view.findViewById(R.id.user_feedback_rl);

        // Shows the shared title bar's message entry here; setRead clears the dot beside it.
        msgRL.setVisibility(View.VISIBLE);
        msgRL.setOnClickListener(this);
        profileRL.setOnClickListener(this);
        addressRL.setOnClickListener(this);
        feedbackRL.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String nickname = ShanKuApplication.getInstance().getNickname();
        // A null nickname shows a placeholder, while an empty string is shown as it is.
        nameTxt.setText(nickname == null ? "未设置昵称" : nickname);
        numTxt.setText(sp.getPhoneNum());
        // The photo is requested again on every resume, from whatever settings hold at that
        // moment.
        PhotoLoaderHelper.getInstance(getActivity()).display(sp.getUserPhoto(), photoImg);
    }

    /**
     * Hides only this fragment's dot; onClick calls MainActivity.setRead alongside it for that
     * activity's own dot.
     */
    public void setRead() {
        msgDotImg.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == msgRL) {
            // The cast expects this fragment to be hosted by MainActivity.
            MainActivity main = (MainActivity) getActivity();
            // When gotoLogin returns true the click ends here; only a false result marks messages
            // read and opens the message centre.
            if (!main.gotoLogin()) {
                setRead();
                main.setRead();
                gotoActivity(MessageCenterActivity.class);
            }
        } else if (v == profileRL) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            String nickname = ShanKuApplication.getInstance().getNickname();
            // An empty string is passed instead of null, so the profile screen always receives a
            // non-null nickname extra.
            intent.putExtra("nickname", nickname == null ? "" : nickname);
            startActivity(intent);
        } else if (v == addressRL) {
            gotoActivity(AddressListActivity.class);
        } else if (v == feedbackRL) {
            gotoActivity(FeedBackActivity.class);
        }
    }

    @Override
    protected void lazyLoad() {
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected void analysisJson(JSONObject result, int action) throws JSONException {
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
    }

    @Override
    protected void handleError(JSONObject result, int action) throws JSONException {
    }
}
