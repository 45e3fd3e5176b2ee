/*
 * Horizontal scroll view that inflates a layout containing an inner LinearLayout and adds every
 * child to that inner layout, since a scroll view can hold only one direct child.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jalsaro.pixellab.R;

/**
 * Both constructors call init, so the inner layout is ready whether the view is built in code or
 * from XML.
 */
public class scrollableLinearLayout extends HorizontalScrollView {

    LinearLayout addHere;


    public scrollableLinearLayout(Context ctx)
    {
        super(ctx);
        init();
    }

    public scrollableLinearLayout(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        init();
    }

    void init()
    {
        inflate(getContext(), R.layout.linear_scrollview, this);
        addHere =findViewById(R.id.addHere);
    }


    /**
     * Callers must use this instead of addView so children land in the inner row.
     */
    public void add( View child, LinearLayout.LayoutParams lp){
        addHere.addView(child, lp );

    }
}
