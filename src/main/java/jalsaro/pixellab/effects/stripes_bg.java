/*
 * Overlay view that tiles a stripe bitmap, loaded once from the app assets, over its whole area at
 * one alpha. Both constructors load the bitmap before any drawing. The setters store a new tile
 * count or alpha and call invalidate to redraw.
 */
package jalsaro.pixellab.effects;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class stripes_bg extends View
{
    /**
     * Tiles across the view's width; the number of rows follows from the same scale and the view's
     * height.
     */
    int numberToRepeat = 10;
    int effectAlpha = 90;
    Bitmap originalRes;

    public stripes_bg(Context context) {
        super(context);
        init();
    }

    public stripes_bg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init()
    {
        originalRes = getBitmapFromAsset(getContext(), "effects/stripe.png");
    }

    public int getEffectAlpha() {
        return effectAlpha;
    }

    public void setEffectAlpha(int effectAlpha) {
        this.effectAlpha = effectAlpha;
        invalidate();
    }

    public int getNumberToRepeat() {
        return numberToRepeat;
    }

    public void setNumberToRepeat(int numberToRepeat) {
        this.numberToRepeat = numberToRepeat;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final float values[] = new float[9];
        canvas.getMatrix().getValues(values);

        float xScale = Math.max(1, values[0]);
        float yScale = Math.max(1, values[4]);

        // Only the width sets the scale. Example: a 1000-pixel-wide view, 10 repeats and a
        // 50-pixel bitmap give 1000 / 10 / 50 = 2, so each tile is 100 pixels.
        float scale = (float) getWidth() / numberToRepeat / originalRes.getWidth();

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The alpha still applies once the shader is set, so the stripes blend with what lies
        // beneath.
        paint.setAlpha(effectAlpha);

        BitmapShader shader= new BitmapShader(originalRes, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        // The same factor on both axes keeps the tiles' aspect ratio.
        m.setScale(scale, scale);
        shader.setLocalMatrix(m);

        paint.setShader(shader);

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

    }

    /**
     * Opens the named asset and decodes it; returns null if the asset cannot be opened or read.
     */
    private static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }
}
