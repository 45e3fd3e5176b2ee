/*
 * Draws a horizontal track, a filled part up to a round thumb, and turns touches into whole values
 * between min and max. Touches, setProgress and setProgressAsIfTheUserHadDoneSo all go through
 * setValue. setValue clamps the value, redraws, and calls the listener only when the value
 * actually changes. A press reports start tracking, every press and move position sets the value,
 * and lifting or cancelling reports stop tracking. The dragging flag, shared with onDraw, enlarges
 * the thumb and shows the value bubble while a finger is down.
 */
package jalsaro.pixellab.controls.SeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;

/**
 * A horizontal slider over whole values from min to max. Dragging reports changes as from the user;
 * setProgress reports them as not from the user. The bubble, when enabled, shows the value above
 * the thumb while it is dragged.
 */
public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * Defaults give a 0 to 100 range starting at 0; setValue keeps progress inside min to max.
     */
    private int min = 0, max = 100, progress = 0;
    private boolean bubbleEnabled = true, notifyButtonAsStopTrack = false, dragging = false;
    private OnProgressChangeListener listener;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), active = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels; the track is inset by this much at each end so the thumb stays
     * inside the view.
     */
    private final float thumbRad = commonFuncs.dpToPx(8);

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.parseColor("#c8c8c8"));
        track.setStrokeWidth(commonFuncs.dpToPx(2));
        active.setColor(appDefault.blueHighlightColor);
        active.setStrokeWidth(commonFuncs.dpToPx(3));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(commonFuncs.spToPx(12));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is 200dp only when the parent sets no limit, otherwise it takes the size the
        // parent offers; height is 48dp, reduced if the parent's limit is smaller.
        setMeasuredDimension(getDefaultSize(commonFuncs.dpToPxInt(200), widthMeasureSpec),
                resolveSize(commonFuncs.dpToPxInt(48), heightMeasureSpec));
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setMin(int min) {
        this.min = min;
        // Re-clamps the current progress into the new range; if that moves it, the listener hears
        // a change marked as not from the user.
        setValue(progress, false);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        // Same re-clamp as setMin, against the new upper bound.
        setValue(progress, false);
        invalidate();
    }

    public void setProgress(int value) {
        setValue(value, false);
    }

    /**
     * Sets the value as a drag would. With setNotifyButtonAsStopTrack(true) it is also reported as
     * a whole touch, start and stop included.
     */
    public void setProgressAsIfTheUserHadDoneSo(int value) {
        // Start and stop are reported even when the value does not change; only the progress
        // callback depends on a real change.
        if (notifyButtonAsStopTrack && listener != null) listener.onStartTrackingTouch(this);
        setValue(value, true);
        if (notifyButtonAsStopTrack && listener != null) listener.onStopTrackingTouch(this);
    }

    public void setNotifyButtonAsStopTrack(boolean value) {
        notifyButtonAsStopTrack = value;
    }

    public void setBubbleEnabled(Boolean enabled) {
        bubbleEnabled = enabled;
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private void setValue(int value, boolean fromUser) {
        // Clamps before comparing, so with min 0 and max 100 a value of 130 becomes 100; an
        // unchanged result causes no redraw and no callback.
        int v = Math.max(min, Math.min(max, value));
        if (v != progress) {
            progress = v;
            invalidate();
            if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float thumbX() {
        // Usable length leaves out one thumb radius at each end. With width 200px, thumbRad 16px,
        // range 0 to 100 and progress 25, the thumb sits at 16 + 168 * 0.25 = 58px. When min
        // equals max the thumb sits at the left end.
        float w = getWidth() - 2 * thumbRad;
        return thumbRad + (max == min ? 0 : w * (progress - min) / (float) (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.5f, x = thumbX();
        canvas.drawLine(thumbRad, y, getWidth() - thumbRad, y, track);
        canvas.drawLine(thumbRad, y, x, y, active);
        // The thumb grows by 30% while it is dragged.
        canvas.drawCircle(x, y, dragging ? thumbRad * 1.3f : thumbRad, active);
        if (dragging && bubbleEnabled) {
            // The bubble circle sits 2.5 radii above the track, and the number is drawn slightly
            // below the bubble's centre.
            canvas.drawCircle(x, y - thumbRad * 2.5f, thumbRad * 1.6f, active);
            canvas.drawText(String.valueOf(progress), x, y - thumbRad * 2.1f, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false so the touch goes to other views.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Keeps a scrolling parent from taking over the gesture once the drag starts.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point sets the value at once
            case MotionEvent.ACTION_MOVE:
                float w = getWidth() - 2 * thumbRad;
                // Fraction along the usable track; it goes below 0 or above 1 when the finger is
                // past an end, and setValue clamps the result. With width 232px, thumbRad 16px and
                // x 116, f is 100/200 = 0.5, so range 0 to 100 sets 50.
                float f = w <= 0 ? 0 : (event.getX() - thumbRad) / w;
                setValue(min + Math.round(f * (max - min)), true);
                // Redraws even when the value is unchanged, so the enlarged thumb appears on the
                // press.
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing dragging shrinks the thumb and hides the bubble on the next draw.
                dragging = false;
                invalidate();
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }
}
