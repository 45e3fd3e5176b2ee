/*
 * Scroll view that reports a fixed opaque color from getSolidColor, which Android uses when
 * painting its fading edges.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class verticalScrollViewColored extends ScrollView
{
    public verticalScrollViewColored(Context context,
                                  AttributeSet attrs) {
    super(context, attrs);
    }
    @Override
    public int getSolidColor() {
        return 0xffcccccc;
    }
}
