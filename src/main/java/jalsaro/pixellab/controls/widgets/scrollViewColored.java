/*
 * Horizontal scroll view that reports light gray as its solid colour, which Android uses when
 * painting the fading edges.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class scrollViewColored extends HorizontalScrollView {

    public scrollViewColored(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public int getSolidColor(){
        return Color.LTGRAY;
    }
}
