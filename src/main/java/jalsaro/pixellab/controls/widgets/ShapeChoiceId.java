/*
 * A shape preview whose shape can be changed after it is created.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;

import jalsaro.pixellab.ShapeObject.BoundedShape;

/**
 * Shows which shape the shapes tool is drawing.
 */
public class ShapeChoiceId extends ShapePreviewButton {

    public ShapeChoiceId(Context context, BoundedShape.ShapeLabel label) {
        super(context, label);
    }

    public void setCurrShape(BoundedShape.ShapeLabel label) {
        // Changes the held shape in place and redraws it.
        shape.setShape(label);
        invalidate();
    }
}
