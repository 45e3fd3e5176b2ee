/*
 * Draws a grey ring, a blue arc from the top sweeping to the current angle, a knob on the ring and
 * the angle in degrees at the centre. Touches are turned into an angle with atan2 measured from
 * the centre. setAngle wraps every angle into 0 to 359, redraws and calls the listener only when
 * the angle changes. A press reports start tracking, presses and moves set the angle, and lifting
 * or cancelling reports stop tracking.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;

/**
 * A dial for an angle from 0 to 359 degrees, 0 at the top and growing clockwise. The knob is
 * dragged around the ring; with touchInside off, touches near the centre are ignored.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Angle in degrees, kept in 0 to 359 by setAngle.
     */
    private int progress = 0;
    private boolean progressShow = true, touchInside = true;
    private OnSeekArcChangeListener listener;
    /**
     * Optional scroll view that the dial blocks from intercepting a drag.
     */
    private ScrollView ignoreTouchFor;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG),
            knob = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(commonFuncs.dpToPx(4));
        ring.setColor(Color.parseColor("#c8c8c8"));
        arc.set(ring);
        arc.setColor(appDefault.blueHighlightColor);
        knob.setColor(appDefault.blueHighlightColor);
        text.setColor(appDefault.blueHighlightColor);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(commonFuncs.spToPx(16));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = commonFuncs.dpToPxInt(140);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public void setProgress(int degrees) {
        setAngle(degrees, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setmProgressShow(boolean show) {
        progressShow = show;
        invalidate();
    }

    public void setTouchInSide(boolean inside) {
        touchInside = inside;
    }

    /**
     * While the dial is dragged, this scroll view is kept from taking over the touch.
     */
    public void setIgnoreTouchFor(ScrollView scrollView) {
        ignoreTouchFor = scrollView;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void setAngle(int degrees, boolean fromUser) {
        // Wraps negatives and overflow too: -30 becomes 330 and 725 becomes 5.
        int a = ((degrees % 360) + 360) % 360;
        if (a != progress) {
            progress = a;
            invalidate();
            if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float radius() {
        // Half the shorter side, less 12dp so the knob and stroke stay inside the view.
        return Math.min(getWidth(), getHeight()) * 0.5f - commonFuncs.dpToPx(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() * 0.5f, cy = getHeight() * 0.5f, r = radius();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(oval, ring);
        // Starts at -90, the top in Canvas angles, and sweeps clockwise by progress degrees.
        if (progressShow) canvas.drawArc(oval, -90, progress, false, arc);
        // Subtracting 90 turns the top-based angle into Canvas angles, so 0 puts the knob straight
        // above the centre.
        double rad = Math.toRadians(progress - 90);
        canvas.drawCircle(cx + r * (float) Math.cos(rad), cy + r * (float) Math.sin(rad), commonFuncs.dpToPx(10), knob);
        canvas.drawText(progress + "\u00b0", cx, cy + text.getTextSize() * 0.35f, text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Offsets from the view centre; y grows downward.
        float dx = event.getX() - getWidth() * 0.5f, dy = event.getY() - getHeight() * 0.5f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With touchInside off, a press closer to the centre than half the radius is
                // refused; returning false means no later events of that gesture arrive.
                if (!touchInside && Math.hypot(dx, dy) < radius() * 0.5f) return false;
                // Only the scroll view given to setIgnoreTouchFor is told; other parents may still
                // intercept.
                if (ignoreTouchFor != null) ignoreTouchFor.requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // atan2 with y downward turns clockwise, and adding 90 makes the top 0. A touch
                // straight above gives -90 + 90 = 0, to the right 90, and to the left 180 + 90 =
                // 270.
                setAngle((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 90, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The angle is left where the last move put it.
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }
}
