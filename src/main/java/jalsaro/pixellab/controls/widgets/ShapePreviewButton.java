/*
 * Paints a light rounded tile and fills the held shape's path, fitted into the tile less a margin
 * of 20% of the shorter side.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import jalsaro.pixellab.ShapeObject.BoundedShape;
import jalsaro.pixellab.commonFuncs;

/**
 * A button that shows a shape of the shapes tool, filled, on a light tile.
 */
public class ShapePreviewButton extends View {
    /**
     * Package-visible so ShapeChoiceId can swap the shape.
     */
    BoundedShape shape;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), tile = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapePreviewButton(Context context, BoundedShape.ShapeLabel label) {
        super(context);
        shape = new BoundedShape(label, true);
        fill.setColor(Color.parseColor("#424242"));
        tile.setColor(Color.parseColor("#f5f5f5"));
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Tile corner radius is 6dp; with a 50x40px view the padding is 8px on every side.
        float r = commonFuncs.dpToPx(6), pad = Math.min(getWidth(), getHeight()) * 0.2f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, tile);
        RectF area = new RectF(pad, pad, getWidth() - pad, getHeight() - pad);
        // The shape's path is rebuilt for the inner area on each draw, so it follows the view's
        // size.
        canvas.drawPath(shape.getPath(area), fill);
    }
}
