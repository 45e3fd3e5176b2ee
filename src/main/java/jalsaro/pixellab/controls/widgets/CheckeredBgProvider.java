/*
 * Draws the checkered_bg drawable inside a rectangle given through setBounds, and draws nothing
 * until one is set. The static drawGrid helper paints a checkerboard by hand instead, onto any
 * canvas.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import jalsaro.pixellab.R;

public class CheckeredBgProvider extends View {
    private Drawable backgroundCheckers;
    private Rect bounds;
    Paint pntCheckers = new Paint();

    public CheckeredBgProvider(Context context) {
        super(context);
        init();
    }

    public CheckeredBgProvider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    //background area measure
    public void setBounds(Rect c) {
        // A null rectangle is ignored; otherwise a copy is kept, so later changes to the caller's
        // Rect have no effect here.
        if (c != null) {
            bounds = new Rect(c);
            invalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing in the layout editor preview.
        if (isInEditMode()) return;
        if (bounds != null) {
            backgroundCheckers.setBounds(bounds);
            backgroundCheckers.draw(canvas);
        }


    }

    /**
     * Fills bounds white, then paints every cell whose row and column parity match. With a grid of
     * 10 and bounds 25×15, rows 0–1 and columns 0–2 are visited and cells (0,0), (0,2) and (1,1)
     * are filled. The clip trims the edge cells.
     */
    static void drawGrid(Rect bounds, Canvas canvas, int grid_size, Paint paint) {
        canvas.save();
        canvas.clipRect(bounds);
        canvas.drawColor(Color.WHITE);
        canvas.translate(bounds.left, bounds.top);
        for (int row = 0; row * grid_size < bounds.height(); row++) {
            for (int col = 0; col * grid_size < bounds.width(); col++) {
                int x = col * grid_size;
                int y = row * grid_size;
                int x2 = x + grid_size;
                int y2 = y + grid_size;
                // cells whose row and column parity match get filled
                if ((col % 2 == 0) == (row % 2 == 0))
                    canvas.drawRect(x, y, x2, y2, paint);
            }
        }
        canvas.restore();
    }

    void init() {
        backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);
        pntCheckers.setColor(Color.parseColor("#b1b1b1"));
    }


}
