package jalsaro.pixellab;

/**
 * A touch on the canvas as an object receives it: the masked action, the raw screen position, and
 * the position relative to the object's own unrotated box.
 */
public class CustomMotionEvent {
    private final int actionMasked;
    private final float rawX, rawY, relX, relY;

    public CustomMotionEvent(int actionMasked, float rawX, float rawY, float relX, float relY) {
        this.actionMasked = actionMasked;
        this.rawX = rawX;
        this.rawY = rawY;
        this.relX = relX;
        this.relY = relY;
    }

    public int getActionMasked() {
        return actionMasked;
    }

    public float getRawX() {
        return rawX;
    }

    public float getRawY() {
        return rawY;
    }

    public float getRelX() {
        return relX;
    }

    public float getRelY() {
        return relY;
    }
}
