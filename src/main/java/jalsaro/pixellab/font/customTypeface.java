/*
 * Pairs a Typeface with the path it was loaded from; the constructor overwrites both default
 * values, null included.
 */
package jalsaro.pixellab.font;

import android.graphics.Typeface;

@SuppressWarnings("ALL")
public class customTypeface
{
    String path = null;
    Typeface typeface = Typeface.DEFAULT;

    public customTypeface(String path, Typeface font)
    {
        this.path = path;
        this.typeface = font;
    }

    public String getPath()
    {
        return path;
    }

    public Typeface getTypeface()
    {
        return typeface;
    }
}
