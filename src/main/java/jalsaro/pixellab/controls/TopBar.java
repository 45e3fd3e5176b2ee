/*
 * Horizontal bar view that fills itself from the top_bar layout, from both code and XML
 * constructors.
 */
package jalsaro.pixellab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jalsaro.pixellab.R;

public class TopBar extends LinearLayout {
    void init(){
        // Passing this as root attaches the layout's children directly to the bar.
        inflate(getContext(), R.layout.top_bar,this);
    }
    public TopBar(Context context) {
        super(context);
        init();
    }
    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
}
