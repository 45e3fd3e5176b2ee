/*
 * Draws a horizontal bar for one component of a colour, with a thumb at its current fraction, and
 * lets a touch set that fraction. initialize sets the colour and the kind; setColor later replaces
 * the colour with a copy and does not notify anyone. A touch changes only this view's own copy of
 * the colour and passes the bare fraction to the listener, so the owner must apply it to its
 * colour.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar for one part of a colour, 0 to 1: saturation (kind 1), value (kind 2) or alpha (kind 3).
 * Its gradient shows the current colour across that range; a touch reports the fraction.
 */
public class ColorPickerSlider extends View {

    public interface colorSliderEvent {
        void onColorChanged(float color);
    }

    /**
     * A kind of 1 means saturation and 2 means value. Any other kind behaves as alpha throughout
     * the class.
     */
    private int kind = 1, alpha = 255;
    /**
     * This is the slider's own copy. setColor stores a clone, so the slider's touches never write
     * into the caller's array.
     */
    private float[] hsv = new float[]{0, 1, 1};
    private colorSliderEvent listener;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG), thumb = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb.setStyle(Paint.Style.STROKE);
        thumb.setStrokeWidth(commonFuncs.dpToPx(3));
        thumb.setColor(Color.DKGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(commonFuncs.dpToPxInt(280), widthMeasureSpec),
                resolveSize(commonFuncs.dpToPxInt(36), heightMeasureSpec));
    }

    public void initialize(int color, int kind) {
        this.kind = kind;
        // Writes into the current array in place. Because setColor swaps in a clone, this is not
        // the caller's array.
        Color.colorToHSV(color, hsv);
        // Read separately, because colorToHSV does not carry the alpha.
        alpha = Color.alpha(color);
        invalidate();
    }

    public void setColor(int alpha, float[] hsv) {
        this.alpha = alpha;
        this.hsv = hsv.clone();
        invalidate();
    }

    public void setColorListener(colorSliderEvent listener) {
        this.listener = listener;
    }

    private float fraction() {
        // Gives the thumb's position as 0..1. For example, an alpha of 255 gives 1.
        return kind == 1 ? hsv[1] : kind == 2 ? hsv[2] : alpha / 255f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int from, to;
        if (kind == 1) {
            // The saturation bar runs from grey to full colour, at the current hue and value.
            from = Color.HSVToColor(new float[]{hsv[0], 0, hsv[2]});
            to = Color.HSVToColor(new float[]{hsv[0], 1, hsv[2]});
        } else if (kind == 2) {
            // The value bar runs from black to full brightness, at the current hue and saturation.
            from = Color.BLACK;
            to = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1});
        } else {
            // The alpha bar runs from the fully transparent colour to the fully opaque one.
            from = Color.HSVToColor(0, hsv);
            to = Color.HSVToColor(255, hsv);
        }
        // The shader is rebuilt on each draw, so it follows both the colour and the current width.
        bar.setShader(new LinearGradient(0, 0, getWidth(), 0, from, to, Shader.TileMode.CLAMP));
        // The bar fills the middle 60% of the height.
        canvas.drawRect(0, getHeight() * 0.2f, getWidth(), getHeight() * 0.8f, bar);
        float x = fraction() * getWidth();
        // The thumb is 6dp wide and centred on the fraction. At 0 or 1, half of it lies past the
        // edge.
        canvas.drawRect(x - commonFuncs.dpToPx(3), 0, x + commonFuncs.dpToPx(3), getHeight(), thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // For example, x = 70 on a bar 280 wide gives 0.25. Touches past either end are
            // clipped to 0 or 1.
            float f = commonFuncs.clipValue(event.getX() / Math.max(1, getWidth()), 0, 1);
            if (kind == 1) hsv[1] = f;
            else if (kind == 2) hsv[2] = f;
            else alpha = (int) (f * 255);
            invalidate();
            // The listener receives the fraction from 0 to 1, not a packed colour.
            if (listener != null) listener.onColorChanged(f);
            return true;
        }
        return action == MotionEvent.ACTION_UP;
    }
}
