/*
 * Lays out nine circular ImageViews in a square 3x3 grid and answers geometry questions for the
 * line layer created with it: which point lies under a coordinate and where each point's centre
 * is. Point indexes run from 0 to 8, row by row. The constructor creates the grid and the line
 * layer together, and setParentView adds both to the parent, the line layer last so it sits on
 * top.
 */
package com.garsatro.kusan.shankupersonal.login;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的九宫格：3x3个点，点的状态为CommonValue.POINT_STATE_*，连线和触摸由GestureDrawline处理
 */
public class GestureContentView extends ViewGroup {

    /**
     * The side of one grid cell in pixels, set in onLayout; it is 0 until the first layout, so
     * centre values before that are not meaningful.
     */
    private int blockWidth;
    /**
     * The horizontal margin that centres the square grid in a wider view.
     */
    private int offsetX;
    private List<ImageView> points = new ArrayList<ImageView>();
    private GestureDrawline gestureDrawline;

    /**
     * @param isVerify 为true时校验输入的手势与password（MD5）是否一致，否则把输入交给onGestureCodeInput
     */
    public GestureContentView(Context context, boolean isVerify, String password,
                              GestureDrawline.GestureCallBack callBack) {
        super(context);
        // Every point starts in the normal colour, and the order of creation is the index used
        // everywhere else.
        for (int i = 0; i < 9; i++) {
            ImageView point = new ImageView(context);
            points.add(point);
            addView(point);
            setPointState(i, CommonValue.POINT_STATE_NORMAL);
        }
        // The line layer keeps this view so it can call pointAt, centerX, centerY and
        // setPointState.
        gestureDrawline = new GestureDrawline(context, this, isVerify, password, callBack);
    }

    /**
     * 把九宫格和连线层放进父容器，九宫格按父容器的宽高取正方形并水平居中
     */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so it is drawn over the grid and receives touches before it.
        parent.addView(gestureDrawline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 延迟delay毫秒后清除连线，恢复所有点
     */
    public void clearDrawlineState(long delay) {
        gestureDrawline.clearDrawlineState(delay);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For example, a 900 x 1200 layout gives a blockWidth of 300 and an offsetX of 0, while
        // 1200 x 900 gives a blockWidth of 300 and an offsetX of (1200-900)/2 = 150.
        blockWidth = Math.min(r - l, b - t) / 3;
        offsetX = (r - l - blockWidth * 3) / 2;
        // A third of a cell is left empty on each side, so a dot is a third of a cell wide; with
        // blockWidth 300 and offsetX 0, point 4 spans 400..500 in both x and y.
        int padding = blockWidth / 3;
        for (int i = 0; i < points.size(); i++) {
            int left = offsetX + (i % 3) * blockWidth + padding;
            int top = (i / 3) * blockWidth + padding;
            points.get(i).layout(left, top, left + blockWidth - 2 * padding, top + blockWidth - 2 * padding);
        }
    }

    /**
     * 坐标所在的点的下标，不在任何点上时为-1
     */
    int pointAt(float x, float y) {
        for (int i = 0; i < points.size(); i++) {
            ImageView p = points.get(i);
            if (x >= p.getLeft() && x <= p.getRight() && y >= p.getTop() && y <= p.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    float centerX(int index) {
        // This is the centre of the cell, which matches the dot's centre because the padding is
        // equal on both sides; for example, index 5 with blockWidth 300 and offsetX 0 gives x =
        // 600 + 150 = 750.
        return offsetX + (index % 3) * blockWidth + blockWidth / 2f;
    }

    float centerY(int index) {
        // The row is index / 3, so index 5 with blockWidth 300 gives y = 300 + 150 = 450.
        return (index / 3) * blockWidth + blockWidth / 2f;
    }

    void setPointState(int index, int state) {
        // Any state other than SELECTED or WRONG, including POINT_STATE_NORMAL, gets the light
        // colour.
        int color;
        if (state == CommonValue.POINT_STATE_SELECTED) {
            color = getResources().getColor(R.color.main_color);
        } else if (state == CommonValue.POINT_STATE_WRONG) {
            color = getResources().getColor(R.color.red);
        } else {
            color = getResources().getColor(R.color.light_black);
        }
        // A new oval drawable is built on each call, so dots in different states never share one
        // drawable.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        points.get(index).setImageDrawable(circle);
    }
}
