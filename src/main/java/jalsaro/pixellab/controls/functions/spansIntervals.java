package jalsaro.pixellab.controls.functions;

import java.util.ArrayList;

/**
 * The fonts of a text, one interval per range in the order they were chosen; a later interval
 * wins where two overlap.
 */
public class spansIntervals {
    private final ArrayList<interval> intervals = new ArrayList<>();

    public void addInterval(interval i) {
        intervals.add(i);
    }

    public ArrayList<interval> getIntervals() {
        return intervals;
    }
}
