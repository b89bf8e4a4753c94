package com.zalvenor.calltaxi.obj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-confirm bar of the call dialog (answer, hang up): the knob is dragged from the left end
 * of the track. Let go at the right end, the listener's onUnlock runs; let go earlier, the knob
 * goes back to the start and onCancel runs. Either way the bar is ready to be slid again.
 */
public class SlideUnlockView3 extends View {

    public interface SlideUnlockListener {
        void onUnlock();

        void onCancel();
    }

    /** Share of the way that counts as the end. */
    static final float UNLOCK_SHARE = 0.9f;

    SlideUnlockListener listener = null;
    final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF track = new RectF();
    /** How far the knob is from the left end, in pixels. */
    float offset = 0;
    /** Where on the knob the finger went down, while dragging; -1 otherwise. */
    float grip = -1;

    public SlideUnlockView3(Context context) {
        this(context, null);
    }

    public SlideUnlockView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFDDDDDD);
        knobPaint.setColor(0xFF1565C0);
    }

    public void setUnlockListener(SlideUnlockListener listener) {
        this.listener = listener;
    }

    /** The knob is as wide as the bar is high, so it can travel the width less the height. */
    float maxOffset() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        canvas.drawCircle(offset + radius, radius, radius * 0.85f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the knob starts a slide
                if (x < offset || x > offset + getHeight()) {
                    return false;
                }
                grip = x - offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grip >= 0) {
                    offset = Math.min(maxOffset(), Math.max(0, x - grip));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grip >= 0) {
                    boolean unlocked = event.getAction() == MotionEvent.ACTION_UP
                            && maxOffset() > 0 && offset >= maxOffset() * UNLOCK_SHARE;
                    grip = -1;
                    offset = 0;
                    invalidate();
                    if (unlocked) {
                        performClick();
                    } else if (listener != null) {
                        listener.onCancel();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Sliding to the end is this view's click: it unlocks. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onUnlock();
        }
        return true;
    }
}
