/*
 * Draws the strings in data as an evenly spaced vertical strip and turns touches on it into
 * selections. A touch maps its y coordinate to an entry, tells the listener which string was
 * chosen, and shows the view the listener returns. Releasing hides that view again. choose and
 * showBkg are written by dispatchTouchEvent and read by onDraw, which the invalidate calls
 * trigger.
 */
package com.mt.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mt.android.util.DensityUtil;

import java.util.ArrayList;

public class RightCharacterListView extends View {
    /**
     * While this is null, onDraw draws nothing.
     */
    private ArrayList<String> data = null;
    OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * The index drawn highlighted, or -1 for none.
     */
    int choose = -1;
    Paint paint = new Paint();
    /**
     * True only between ACTION_DOWN and ACTION_UP, while the background fill is drawn.
     */
    boolean showBkg = false;

    public RightCharacterListView(Context context) {
        super(context);
    }

    public RightCharacterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightCharacterListView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
    }

    /**
     * 重写画布
     */
    protected void onDraw(Canvas canvas) {
        if (data != null) {
            super.onDraw(canvas);
            if (showBkg) {
                canvas.drawColor(Color.parseColor("#40000000"));
            }
            int height = getHeight();
            int width = getWidth();
            // Integer division. For example, 520 px and 26 entries give 20 px per slot, and entry
            // i has its baseline at 20 * (i + 1). Any leftover pixels stay empty at the bottom.
            int singleHeight = height / data.size();
            for (int i = 0; i < data.size(); i++) {
                // The paint is reset after each entry, so color, size, anti-aliasing and bold are
                // set again every time and the highlight never spreads to later entries.
                paint.setColor(Color.GRAY);

                paint.setTextSize(DensityUtil.dip2px(getContext(), 15));

                paint.setAntiAlias(true);
                if (i == choose) {
                    paint.setColor(Color.parseColor("#3399ff"));
                    paint.setFakeBoldText(true);
                }
                // Centres each string horizontally by its measured width.
                float xPos = width / 2 - paint.measureText(data.get(i)) / 2;
                float yPos = singleHeight * i + singleHeight;
                canvas.drawText(data.get(i), xPos, yPos, paint);
                paint.reset();// 重置画笔
            }
        }
    }

    /**
     * 按下了
     */

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        // The listener fires only when the touched slot differs from the current selection, so
        // moving within one slot causes no repeat calls.
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // Example: y 130 on a 520 px view with 26 entries gives (int) 6.5 = 6. Truncation toward
        // zero maps touches just above the view to 0, the top slot.
        final int c = (int) (y / getHeight() * data.size());// 点击y坐标所占总高度的比例*data的长度就等于点击data中的位置
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                showBkg = true;
                if (oldChoose != c && listener != null) {
                    // Touches further above the view give c < 0, and touches below it c >= size;
                    // both are ignored.
                    if (c >= 0 && c < data.size()) { // 未越界
                        listener.onTouchingLetterChanged(data.get(c));
                        // The listener must return a non-null view here. It is shown for as long
                        // as the touch lasts.
                        View view = listener.onLetterChange();
                        view.setVisibility(VISIBLE);
                        choose = c;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (oldChoose != c && listener != null) {
                    if (c >= 0 && c < data.size()) { // 未越界
                        listener.onTouchingLetterChanged(data.get(c));
                        View view = listener.onLetterChange();
                        view.setVisibility(VISIBLE);
                        choose = c;
                        invalidate();
                    }
                }
                break;
            // Release hides the listener's view and clears the selection and background, even if
            // no entry was ever chosen.
            case MotionEvent.ACTION_UP:

                if (listener != null) {
                    View view = listener.onLetterChange();
                    view.setVisibility(GONE);
                }
                showBkg = false;
                choose = -1;
                invalidate();
                break;
        }
        // super.dispatchTouchEvent is never called, so this view's onTouchEvent and any
        // OnTouchListener are not reached for these events. Returning true claims the whole
        // gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 向外公开的方法
     *
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /**
     * 接口
     *
     */
    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);

        public View onLetterChange();
    }
}
