/*
 * Draws a rounded square in the held colour with an optional grey outline and an optional number
 * on it. setDisplayColor changes the colour, redraws and tells the notify listener on every call.
 * Outline width, number and number visibility only change what is drawn.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import jalsaro.pixellab.commonFuncs;

/**
 * A colour swatch: a rounded square in the colour, outlined strokeDp wide, optionally with a
 * number on it. Every new display colour is reported to the notify listener.
 */
public class colorButton extends View {

    public interface colorChangeNotify {
        void colorDisplayChanged(int newCol);
    }

    private int color;
    /**
     * Number drawn on the swatch; it is shown only when numberVisible is on.
     */
    private int number = 1;
    private boolean numberVisible;
    private colorChangeNotify notify;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();

    public colorButton(Context context, int strokeDp, int color, colorChangeNotify notify, boolean numberVisible) {
        super(context);
        this.color = color;
        this.notify = notify;
        this.numberVisible = numberVisible;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(commonFuncs.dpToPx(strokeDp));
        stroke.setColor(Color.parseColor("#9e9e9e"));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(commonFuncs.spToPx(14));
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = commonFuncs.dpToPxInt(40);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public int getDisplayColor() {
        return color;
    }

    public void setDisplayColor(int color) {
        this.color = color;
        invalidate();
        // Reports every call, including one that sets the same colour.
        if (notify != null) notify.colorDisplayChanged(color);
    }

    public void setOnColorNotifyChange(colorChangeNotify notify) {
        this.notify = notify;
    }

    public void disableStroke() {
        // A zero width also makes onDraw skip the outline.
        stroke.setStrokeWidth(0);
        invalidate();
    }

    public void setNumberToView(int number) {
        this.number = number;
        invalidate();
    }

    public void toggleNumberView(boolean visible) {
        numberVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by the full stroke width, at least 1px, so the centred outline stays inside the
        // bounds.
        float inset = Math.max(1, stroke.getStrokeWidth());
        area.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float r = commonFuncs.dpToPx(6);
        fill.setColor(color);
        canvas.drawRoundRect(area, r, r, fill);
        if (stroke.getStrokeWidth() > 0) canvas.drawRoundRect(area, r, r, stroke);
        if (numberVisible) {
            // A colour with alpha below 128 shows mostly the background, so the number's contrast
            // is taken against white instead.
            text.setColor(commonFuncs.getContrastColor(Color.alpha(color) < 128 ? Color.WHITE : color));
            // Moving the baseline down by 35% of the text size puts the digits at the centre
            // vertically.
            canvas.drawText(String.valueOf(number), area.centerX(), area.centerY() + text.getTextSize() * 0.35f, text);
        }
    }
}
