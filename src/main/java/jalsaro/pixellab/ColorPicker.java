/*
 * Holds a working colour as an HSV triple plus a separate alpha, and lets the user pick the hue by
 * touching a rainbow strip. The view has two parts: a preview of the current colour across the
 * upper part, and the hue strip with its marker across the lower part. Touches and every setter
 * change the shared state, then pass through changed(), which redraws the view and calls the
 * listener. getColor joins the alpha and the HSV triple into one ARGB int.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Holds the working colour as hue, saturation, value and alpha, and lets the user pick the hue on
 * a rainbow strip. Every change, from touch or from a setter, is reported to the listener.
 */
public class ColorPicker extends View {

    public interface ColorChangedListener {
        void colorChange();
    }

    /**
     * Index 0 is the hue in degrees, 1 the saturation and 2 the value. The view starts at value 0,
     * so getColor gives black until a colour is set. getColorHSV hands out a clone, so callers
     * cannot change this array.
     */
    private final float[] hsv = new float[]{0, 0, 0};
    /**
     * Kept outside the HSV array because colorToHSV carries no alpha, so setColor(int) leaves it
     * as it is.
     */
    private int alpha = 255;
    private ColorChangedListener listener;
    /**
     * The strip paint gets its rainbow shader in onSizeChanged. The preview paint is given the
     * current colour on every draw.
     */
    private final Paint strip = new Paint(Paint.ANTI_ALIAS_FLAG), marker = new Paint(Paint.ANTI_ALIAS_FLAG),
            preview = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in onSizeChanged and read by both onDraw and onTouchEvent. It stays empty until the view
     * has a size.
     */
    private final RectF stripArea = new RectF();

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(commonFuncs.dpToPx(3));
        marker.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the parent's size for the width whenever the parent gives one.
        // resolveSize uses 140dp for the height, but never more than an at-most limit allows.
        setMeasuredDimension(getDefaultSize(commonFuncs.dpToPxInt(280), widthMeasureSpec),
                resolveSize(commonFuncs.dpToPxInt(140), heightMeasureSpec));
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Takes the colour's hue, saturation and value; the alpha stays.
     */
    public void setColor(int color) {
        // Writes the hue, saturation and value into the existing array in place.
        Color.colorToHSV(color, hsv);
        changed();
    }

    public void setColor(int color, int alpha) {
        // The alpha is stored before setColor runs, so the single listener call already sees both
        // values.
        this.alpha = alpha;
        setColor(color);
    }

    public int getAlphaVal() {
        return alpha;
    }

    public void setAlphaVal(int alpha) {
        this.alpha = alpha;
        changed();
    }

    public float[] getColorHSV() {
        return hsv.clone();
    }

    public void setSaturation(float saturation) {
        hsv[1] = saturation;
        changed();
    }

    public void setValue(float value) {
        hsv[2] = value;
        changed();
    }

    /**
     * Every change goes through here, so the listener fires even when the new value equals the old
     * one.
     */
    private void changed() {
        invalidate();
        if (listener != null) listener.colorChange();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = commonFuncs.dpToPx(8);
        // The strip runs from 55% of the height down to the bottom padding. The preview in onDraw
        // ends at 45%, which leaves a gap between the two.
        stripArea.set(pad, h * 0.55f, w - pad, h - pad);
        int[] hues = new int[7];
        // The seven stops are the hues 0, 60, ..., 360 degrees at full saturation and value. The
        // positions are null, so the stops are spaced evenly, and both ends of the strip are the
        // same red.
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1, 1});
        strip.setShader(new LinearGradient(stripArea.left, 0, stripArea.right, 0, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = commonFuncs.dpToPx(8);
        preview.setColor(getColor());
        canvas.drawRect(pad, pad, getWidth() - pad, getHeight() * 0.45f, preview);
        canvas.drawRect(stripArea, strip);
        // For example, hue 180 on a strip 300 px wide whose left edge is at 8 puts the marker at 8
        // + 150 = 158.
        float x = stripArea.left + stripArea.width() * hsv[0] / 360f;
        canvas.drawRect(x - pad * 0.5f, stripArea.top, x + pad * 0.5f, stripArea.bottom, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking over the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // Math.max guards against dividing by zero before the strip has a width.
            float f = (event.getX() - stripArea.left) / Math.max(1, stripArea.width());
            // The fraction is clipped to 0..1 and scaled by 359.9, so the hue stays below 360. For
            // example, x = 158 with left 8 and width 300 gives f = 0.5 and a hue of 179.95.
            hsv[0] = commonFuncs.clipValue(f, 0, 1) * 359.9f;
            changed();
            return true;
        }
        // ACTION_UP is claimed so the gesture completes. Any other action, such as a cancel, is
        // not handled.
        return action == MotionEvent.ACTION_UP;
    }
}
