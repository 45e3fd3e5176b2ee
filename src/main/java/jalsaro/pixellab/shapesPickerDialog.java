/*
 * Shows a dialog that fills a grid with one preview button per shape label and hands the tapped
 * label to a callback before closing. The constructor inflates the layout, gives it a painted
 * radial gradient background, wires the cancel button, and then builds each 70dp square button
 * with 5dp margins. dpToPixels reads display metrics through v, so v must be inflated before any
 * button is sized. If no callback was supplied, tapping a shape does nothing and the dialog stays
 * open.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.View;

import jalsaro.pixellab.ShapeObject.BoundedShape;
import jalsaro.pixellab.controls.widgets.ShapePreviewButton;

public class shapesPickerDialog extends AlertDialog
{
    View v;
    shapePickEvent shapeEvent;

    public shapesPickerDialog(Context context, shapePickEvent sp)
    {
        super(context);
        shapeEvent = sp;
        // v has to be assigned here, before the loop below, because dpToPixels reads display
        // metrics through it.
        v = getLayoutInflater().inflate(R.layout.shapes_picker_dialog,null,false);
        setView(v);
        v.setBackgroundDrawable(new Drawable()
        {
            Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            public void draw(Canvas canvas)
            {
                // The gradient is centred at the top middle with a radius equal to the canvas
                // height, fading from near-white to light grey, and CLAMP keeps the outer grey
                // beyond that radius; it is rebuilt on every draw so it follows the current canvas
                // size.
                RadialGradient shdr = new RadialGradient(canvas.getWidth() * .5f,0, canvas.getHeight(), Color.parseColor("#fefefe"), Color.parseColor("#dfdfdf"), Shader.TileMode.CLAMP);
                pnt.setShader(shdr);
                canvas.drawPaint(pnt);
            }

            @Override
            public void setAlpha(int i) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            // drawPaint covers every pixel, so the drawable reports itself as opaque, while alpha
            // and colour filters are ignored.
            @Override
            public int getOpacity() {return PixelFormat.OPAQUE;}
        });
        GridLayout itemsP = v.findViewById(R.id.insertShapes);
        View cancel = v.findViewById(R.id.shape_picker_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shapesPickerDialog.this.dismiss();
            }
        });
        // One button is created per enum constant, in declaration order; s is final so each click
        // listener captures its own label.
        for(final BoundedShape.ShapeLabel s: BoundedShape.ShapeLabel.values())
        {
            ShapePreviewButton shp = new ShapePreviewButton(getContext(),s);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Example: at density 2.0, 70dp gives a 140px square and the 5dp margins give 10px on
            // each side.
            lp.width = lp.height = dpToPixels(70);
            int dp = dpToPixels(5);
            lp.leftMargin = lp.rightMargin  = lp.topMargin = lp.bottomMargin = dp;
            shp.setLayoutParams(lp);
            shp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Dismissal happens only inside this check, so with a null callback the dialog
                    // ignores shape taps.
                    if(shapeEvent != null)
                    {
                        shapeEvent.onShapePicked(s);
                        dismiss();
                    }
                }
            });
            itemsP.addView(shp);
        }
    }

    int dpToPixels(int dp)
    {
        // applyDimension returns a float and the cast truncates, so at density 1.5 the 5dp margin
        // becomes 7px rather than 7.5.
        return (int)TypedValue.applyDimension
                (
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        v.getResources().getDisplayMetrics()
                );
    }

    public interface shapePickEvent
    {
        void onShapePicked(BoundedShape.ShapeLabel shape);
    }
}
