package jalsaro.pixellab.controls.functions;

/**
 * A range of character indices, start inclusive and end exclusive.
 */
public class baseInterval {
    private int start, end;

    public baseInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
