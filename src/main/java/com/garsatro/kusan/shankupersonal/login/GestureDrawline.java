/*
 * Turns a finger stroke over the grid into a sequence of distinct point indexes. It draws straight
 * segments between those points, plus a trailing line to the finger while touching. When the
 * finger lifts, it either passes the code to the callback or compares the code's MD5 with the
 * stored hash. After each lift with points selected, input stays locked until the delayed reset
 * from clearDrawlineState runs, so whoever owns the callback has to call it before the user can
 * draw again.
 */
package com.garsatro.kusan.shankupersonal.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势连线层：记录手指经过的点（编号1到9），画出点之间的连线，抬起时交给GestureCallBack
 */
public class GestureDrawline extends View {

    private GestureContentView contentView;
    private boolean isVerify;
    private String password;
    private GestureCallBack callBack;
    private Md5Utils md5 = new Md5Utils();

    /**
     * Indexes from 0 to 8 in the order they were first reached, each at most once.
     */
    private List<Integer> selected = new ArrayList<Integer>();
    private float touchX, touchY;
    private boolean isTouching;
    /**
     * Set to false on every lift that has points selected, and set back to true only by the
     * runnable posted in clearDrawlineState.
     */
    private boolean isDrawEnable = true;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GestureDrawline(Context context, GestureContentView contentView, boolean isVerify,
                           String password, GestureCallBack callBack) {
        super(context);
        this.contentView = contentView;
        this.isVerify = isVerify;
        this.password = password;
        this.callBack = callBack;
        paint.setStrokeWidth(8);
        paint.setColor(getResources().getColor(R.color.main_color));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, events are still consumed so views underneath do not react, but nothing is
        // recorded or redrawn.
        if (!isDrawEnable) {
            return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouching = true;
                int index = contentView.pointAt(touchX, touchY);
                // A point that is reached again is ignored, so crossing back over it neither
                // repeats it in the code nor adds a segment.
                if (index != -1 && !selected.contains(index)) {
                    selected.add(index);
                    contentView.setPointState(index, CommonValue.POINT_STATE_SELECTED);
                }
                break;
            case MotionEvent.ACTION_UP:
                isTouching = false;
                // A tap or stroke that touched no point leaves input open and reports nothing.
                if (!selected.isEmpty()) {
                    isDrawEnable = false;
                    StringBuilder code = new StringBuilder();
                    // Indexes become the digits 1 to 9, so the top row followed by the centre
                    // gives "1235"; the code's length equals the number of points, which
                    // GestureEditActivity uses for its minimum.
                    for (int i : selected) {
                        code.append(i + 1);
                    }
                    if (!isVerify) {
                        callBack.onGestureCodeInput(code.toString());
                    } else if (md5.toMd5(code.toString(), "").equals(password)) {
                        callBack.checkedSuccess();
                    } else {
                        callBack.checkedFail();
                    }
                }
                break;
        }
        // Redraws on every handled event, including the lift, so the trailing line disappears once
        // isTouching is false.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Segments join consecutive selected points centre to centre, and a single point draws
        // none.
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(contentView.centerX(selected.get(i - 1)), contentView.centerY(selected.get(i - 1)),
                    contentView.centerX(selected.get(i)), contentView.centerY(selected.get(i)), paint);
        }
        // The line from the last point to the finger is drawn only while the finger is down.
        if (isTouching && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(contentView.centerX(last), contentView.centerY(last), touchX, touchY, paint);
        }
    }

    /**
     * 有延迟时先把已连的点和线标红，到时后清除，重新允许绘制
     */
    public void clearDrawlineState(long delay) {
        // A delay of 0 skips the red display and just resets on a following pass of the message
        // loop.
        if (delay > 0) {
            for (int i : selected) {
                contentView.setPointState(i, CommonValue.POINT_STATE_WRONG);
            }
            paint.setColor(getResources().getColor(R.color.red));
            invalidate();
        }
        // The reset is posted for every delay, including 0, and it is the only place where drawing
        // is enabled again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i : selected) {
                    contentView.setPointState(i, CommonValue.POINT_STATE_NORMAL);
                }
                // Points are set back to normal before the list is cleared, because the list is
                // the only record of which dots changed.
                selected.clear();
                paint.setColor(getResources().getColor(R.color.main_color));
                isDrawEnable = true;
                invalidate();
            }
        }, delay);
    }

    /**
     * Exactly one of the three methods is called for each finished stroke that has points
     * selected, and isVerify decides which one.
     */
    public interface GestureCallBack {
        /**
         * 设置手势时，输入完成后的手势编码
         */
        void onGestureCodeInput(String inputCode);

        void checkedSuccess();

        void checkedFail();
    }
}
