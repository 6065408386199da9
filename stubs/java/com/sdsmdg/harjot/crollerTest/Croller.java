// Stand-in for the Croller rotary knob library (com.sdsmdg.harjot.crollerTest), which no reachable
// registry serves: a circle, an indicator and the progress arc; dragging round it sets the progress.
// XML attributes: android:max and android:progress.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Croller extends View {

    public interface onProgressChangedListener {
        void onProgressChanged(int progress);
    }

    private static final float START_ANGLE = 120f; // degrees clockwise from 3 o'clock
    private static final float SWEEP_ANGLE = 300f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;
    private onProgressChangedListener listener;

    public Croller(Context context) {
        this(context, null);
    }

    public Croller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Croller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // android.R.attr.max < android.R.attr.progress, as obtainStyledAttributes needs them sorted
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.progress}, defStyleAttr, 0);
        // The library's Croller reads its own app: attributes such as app:max, so those are
        // ignored by this stub.
        max = a.getInt(0, max);
        progress = a.getInt(1, progress);
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnProgressChangedListener(onProgressChangedListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
            double offset = ((angle - START_ANGLE) % 360 + 360) % 360;
            // In the gap at the bottom, snap to the nearer end
            if (offset > SWEEP_ANGLE)
                offset = (offset > (SWEEP_ANGLE + 360) / 2) ? 0 : SWEEP_ANGLE;
            int newProgress = (int) Math.round(offset / SWEEP_ANGLE * max);
            if (newProgress != progress) {
                progress = newProgress;
                invalidate();
                if (listener != null) listener.onProgressChanged(progress);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.85f;
        float sweep = (max > 0) ? SWEEP_ANGLE * progress / max : 0;
        paint.setStrokeWidth(radius * 0.1f);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius * 0.7f, paint);
        paint.setColor(Color.CYAN);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, START_ANGLE, sweep, false, paint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        paint.setColor(Color.WHITE);
        canvas.drawLine(cx + (float) Math.cos(angle) * radius * 0.3f, cy + (float) Math.sin(angle) * radius * 0.3f,
                cx + (float) Math.cos(angle) * radius * 0.6f, cy + (float) Math.sin(angle) * radius * 0.6f, paint);
    }
}
