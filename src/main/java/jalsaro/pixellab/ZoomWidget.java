/*
 * Scales and pans one child view by touch while zoom mode is on. With toggleZoom(true),
 * onInterceptTouchEvent takes every touch from the child, and onTouchEvent feeds it to a
 * ScaleGestureDetector for pinches and tracks single-finger moves for panning. Each zoom change
 * goes through setZoom, which clamps it to 1..8, applies it as the child's scale and reports it to
 * the zoom button. Until setChild is called, touches are not consumed.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import jalsaro.pixellab.controls.widgets.ZoomButton;

/**
 * A container that zooms and pans its child. While zooming is toggled on, one finger pans and two
 * fingers pinch; otherwise touches go to the child as usual. The zoom button hears each new zoom.
 */
public class ZoomWidget extends FrameLayout {

    public interface OnZoomListener {
        void zoomChanged(float newZoom);
    }

    private View child;
    private ZoomButton notifyOnChange;
    private boolean zooming = false;
    /**
     * zoom stays in 1..8; lastX and lastY hold the previous touch position for pan deltas.
     */
    private float zoom = 1, lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public ZoomWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors compound: at zoom 6 a pinch factor of 1.5 asks for 9, which
                // setZoom clamps to 8.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setChild(View child) {
        this.child = child;
    }

    public void setNotifyOnChange(ZoomButton button) {
        notifyOnChange = button;
    }

    public void toggleZoom(boolean on) {
        zooming = on;
    }

    public float getZoomFactor() {
        return zoom;
    }

    /**
     * Back to no zoom and no pan, at once or animated.
     */
    public void resetZoom(boolean animate) {
        if (child != null && animate) {
            child.animate().scaleX(1).scaleY(1).translationX(0).translationY(0);
            // zoom is 1 and the button is told at once, while the child reaches scale 1 and no
            // translation over the animation.
            zoom = 1;
            if (notifyOnChange != null) notifyOnChange.zoomChanged(zoom);
            return;
        }
        if (child != null) {
            child.setTranslationX(0);
            child.setTranslationY(0);
        }
        setZoom(1);
    }

    private void setZoom(float z) {
        zoom = Math.max(1, Math.min(8, z));
        if (child != null) {
            child.setScaleX(zoom);
            child.setScaleY(zoom);
        }
        if (notifyOnChange != null) notifyOnChange.zoomChanged(zoom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While zooming, every touch, starting with the down, goes to onTouchEvent instead of the
        // child.
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zooming || child == null) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning pauses during a pinch; moving from (100,100) to (110,95) shifts the
                // child 10 right and 5 up.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    child.setTranslationX(child.getTranslationX() + event.getX() - lastX);
                    child.setTranslationY(child.getTranslationY() + event.getY() - lastY);
                }
                // Updated on pinch moves too, so a pan resuming after a pinch starts from the
                // latest position without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Consuming the down keeps the rest of the gesture coming here.
        return true;
    }
}
