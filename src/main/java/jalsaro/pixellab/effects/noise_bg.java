/*
 * Overlay view that darkens its whole area and then tiles a noise bitmap, loaded once from the app
 * assets, across it. Both constructors load the bitmap before any drawing. The setters store a new
 * tile count or alpha and call invalidate, so the next onDraw uses the new value.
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

public class noise_bg extends View
{
    /**
     * How many tiles fit along the view's longer side, not its width.
     */
    int numberToRepeat = 7;
    /**
     * Alpha for the noise layer on the 0 to 255 scale; the darkening layer drawn first uses 1.5
     * times this.
     */
    int effectAlpha = 50;
    Bitmap originalRes;

    public noise_bg(Context context) {
        super(context);
        init();
    }

    public noise_bg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init()
    {
        originalRes = getBitmapFromAsset(getContext(), "effects/noise.png");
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

        // Cast before dividing so the math is in float. Example: a 700x1000 view with 7 repeats
        // and a 100-pixel bitmap gives 1000 / 7 / 100 ≈ 1.43, so each tile is about 143 pixels.
        float scale = (float) Math.max(getWidth(), getHeight()) / numberToRepeat / originalRes.getWidth();

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);



        // No shader is set yet, so this rect uses the Paint's default black color; with
        // effectAlpha 50 its alpha is 75.
        paint.setAlpha((int) (effectAlpha*1.5f));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // REPEAT on both axes lets one small bitmap cover any view size.
        BitmapShader shader= new BitmapShader(originalRes, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        shader.setLocalMatrix(m);

        paint.setShader(shader);
        // Resets the alpha to the plain value, because the darkening pass raised it.
        paint.setAlpha(effectAlpha);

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
