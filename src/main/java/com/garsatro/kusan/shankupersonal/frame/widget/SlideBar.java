/*
 * Draws its letters evenly spaced down its height and maps the y coordinate of each touch to one
 * of them. The listener receives that letter and whether the finger is still down, and a null
 * listener is allowed.
 */
package com.garsatro.kusan.shankupersonal.frame.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖直字母索引条："常"加A到Z，手指下的字母通过OnTouchLetterChangeListenner回调
 */
public class SlideBar extends View {
    private static final String[] LETTERS = {"常", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterChangeListenner listenner;

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner) {
        this.listenner = listenner;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each of the 27 entries gets an equal cell, and the text size is 80% of a cell.
        float cell = getHeight() / (float) LETTERS.length;
        paint.setTextSize(cell * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            // The baseline sits 20% of a cell above the cell's bottom; for example, a height of
            // 540 gives a cell of 20, so "A" (i=1) is drawn at y = 40 - 4 = 36.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, a height of 540 and y = 100 give 100/540*27 = 5, which is index 5, "E".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Clamped because touches above the top or below the bottom give indexes out of range, and
        // y equal to the height would give 27.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // Every action except UP or CANCEL counts as touching, so the listener gets false when the
        // gesture ends.
        boolean isTouched = event.getAction() != MotionEvent.ACTION_UP
                && event.getAction() != MotionEvent.ACTION_CANCEL;
        if (listenner != null) {
            listenner.onTouchLetterChange(isTouched, LETTERS[index]);
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean isTouched, String selectedLetter);
    }
}
