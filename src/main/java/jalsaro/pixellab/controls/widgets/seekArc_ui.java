/*
 * Wraps a SeekArc inflated from arcseek_ui, giving it an initial progress and a change listener at
 * construction, and lets the owner hand it a scroll view through ignoreInterceptTouchFor.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jalsaro.pixellab.R;

public class seekArc_ui extends LinearLayout {

    SeekArc arc;
    public seekArc_ui(Context ctx, int initialValue, SeekArc.OnSeekArcChangeListener listener) {
        super(ctx);
        inflate(getContext(), R.layout.arcseek_ui, this);

        arc = findViewById(R.id.seeker);
        arc.setProgress(initialValue);
        arc.setmProgressShow(false);
        arc.setOnSeekArcChangeListener(listener);
        // Configured in the constructor only; there is no setter here to change these later.
        arc.setTouchInSide(false);
    }

    public void ignoreInterceptTouchFor(ScrollView sc){
        arc.setIgnoreTouchFor(sc);
    }
}
