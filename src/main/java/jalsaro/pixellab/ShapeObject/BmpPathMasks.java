/*
 * Keeps an ordered list of EraserMask entries that grows and shrinks at its end through add and
 * remLast; copy builds a new EraserMask from each entry's path, area, stroke and blur settings,
 * and toBundle with the Bundle constructor save and restore the list as nested Bundles.
 */
package jalsaro.pixellab.ShapeObject;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BmpPathMasks {

    private List<EraserMask> masks = new ArrayList<>();

    public BmpPathMasks() { }

    public BmpPathMasks(Bundle b) {
        masks.clear();
        for (String k : b.keySet()) {
            masks.add(new EraserMask(b.getBundle(k)));
        }
    }

    public List<EraserMask> getMasks() {
        return masks;
    }

    public void add(EraserMask p) {
        masks.add(p);
    }

    public void remLast() {
        if (masks.size() > 0) masks.remove(masks.size()-1);
    }

    public void remAll() {
        masks.clear();
    }

    /**
     * Callers must check isEmpty first, since on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    public EraserMask getLast() {
        return masks.get(masks.size()-1);
    }

    public BmpPathMasks copy() {
        BmpPathMasks copied = new BmpPathMasks();
        for (EraserMask eF : masks) {
            EraserMask eFcopied = new EraserMask(eF.getPath(), eF.relativeArea);
            eFcopied.setStrokeFill(eF.isStrokeFill());
            eFcopied.setStrokeWidth(eF.getStrokeWidth());
            eFcopied.setBlur(eF.blur);
            copied.masks.add(eFcopied);
        }
        return copied;
    }

    public boolean isEmpty() {
        return masks.isEmpty();
    }

    public int getCount() {
        return masks.size();
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        int c = 0;
        for (EraserMask eF : masks) {
            // The list index becomes the key, so three masks are stored under 0, 1 and 2.
            b.putBundle(Integer.toString(c), eF.toBundle());
            ++c;
        }
        return b;
    }
}
