/*
 * Pairs a start–end range, held in a baseInterval, with an optional color and typeface. The start
 * and end accessors delegate to that object, so anyone holding the result of getBase sees changes
 * made through setStart.
 */
package jalsaro.pixellab.controls.functions;

import jalsaro.pixellab.font.customTypeface;

public class interval {

    private baseInterval base;
    /**
     * Stays 0, and the font stays null, unless a constructor or setter supplies them.
     */
    private int color = 0;
    private customTypeface font;

    public interval(int start, int end) {
        base = new baseInterval(start, end);
    }

    public interval(int start, int end, int color) {
        base = new baseInterval(start, end);
        this.color = color;
    }

    public interval(int start, int end, customTypeface font) {
        base = new baseInterval(start, end);
        this.font = font;
    }

    public int getEnd() {
        return base.getEnd();
    }

    public int getStart() {
        return base.getStart();
    }

    public baseInterval getBase() {
        return base;
    }

    public int getColor() {
        return color;
    }

    public void setBase(baseInterval base) {
        this.base = base;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public customTypeface getFont() {
        return font;
    }

    public void setFont(customTypeface font) {
        this.font = font;
    }

    public void setStart(int start) {
        base.setStart(start);
    }

    /**
     * Builds a new baseInterval from the current bounds, so moving the copy's start leaves the
     * original alone, while the typeface reference is shared.
     */
    interval copy() {
        interval copy = new interval(getStart(), getEnd());
        copy.setColor(getColor());
        copy.setFont(getFont());
        return copy;
    }
}
