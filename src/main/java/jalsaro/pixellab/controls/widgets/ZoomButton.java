/*
 * A text button whose selected state is the zoom on/off state. A tap flips that state and reports
 * it, and a long press asks for a reset. zoomChanged shows the zoom factor, or the plain label
 * when the factor is exactly 1.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.Locale;

import jalsaro.pixellab.R;

/**
 * Turns zooming on and off with a tap, and resets the zoom with a long press. It shows the
 * current zoom while it differs from 1.
 */
public class ZoomButton extends AppCompatTextView {

    public interface OnZoomEvent {
        void zoomToggle(boolean zoomIn);

        void zoomReset();
    }

    private OnZoomEvent listener;

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.zoom);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state holds whether zooming is on; the listener gets the new state.
                setSelected(!isSelected());
                if (listener != null) listener.zoomToggle(isSelected());
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.zoomReset();
                // Consuming the long press stops the click from following, so a reset does not
                // also toggle.
                return true;
            }
        });
    }

    public void setZoomListener(OnZoomEvent listener) {
        this.listener = listener;
    }

    public void zoomChanged(float zoom) {
        // Exact comparison, so a factor of 1.0001 still shows as a number.
        if (zoom == 1) setText(R.string.zoom);
        else setText(String.format(Locale.US, "%.1fx", zoom));
    }
}
