/*
 * Draws a ShapesCreator into a new bitmap that covers a given bounding box, enlarged by an integer
 * factor.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ShapesCreatorRenderer {

    public static Bitmap getBitmapFromShape(ShapesCreator shapesCreator,int max_scale, Rect shapeBoundingBox){
        int w,h;
        w=shapeBoundingBox.width()*max_scale;
        h=shapeBoundingBox.height()*max_scale;
        Bitmap bmp_output=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp_output);
        // Scale then translate maps the box corner to the bitmap origin; the rendering flag hides
        // the outline and handles.
        canvas.scale(max_scale,max_scale);
        canvas.translate(shapeBoundingBox.left*-1,shapeBoundingBox.top*-1);
        shapesCreator.setIsRendering(true);
        shapesCreator.draw(canvas);
        shapesCreator.setIsRendering(false);

        return bmp_output;

    }
}
