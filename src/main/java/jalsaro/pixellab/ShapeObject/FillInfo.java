/*
 * Groups a shape's fill and stroke settings: a type, color and GradientFill for each, plus stroke
 * width and cap. The copy constructor, copy() and both gradient setters duplicate gradients with
 * GradientFill.copy, so two FillInfo objects never end up holding the same gradient object through
 * those paths. toBundle and fromBundle persist every field under short keys, gradients as strings
 * via convertToStringV2 and the GradientFill(String) constructor, and the cap as an int from 0 to
 * 2. applyCapOnPaint applies the cap to a Paint together with a matching join.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.Paint;
import android.os.Bundle;

import jalsaro.pixellab.GradientMaker.GradientFill;

public class FillInfo {
    private int fill_type;
    private int fill_color;
    private GradientFill fill_gradient;

    private int stroke_type;
    private int stroke_color;
    private GradientFill stroke_gradient;
    private int stroke_width;

    private Paint.Cap stroke_cap;

    public FillInfo (int fill_type, int fill_color, GradientFill fill_gradient,
                     int stroke_type, int stroke_color, GradientFill stroke_gradient, int stroke_width, Paint.Cap stroke_cap) {
        this.fill_type = fill_type;
        this.fill_color = fill_color;
        this.fill_gradient = fill_gradient;

        this.stroke_type = stroke_type;
        this.stroke_color = stroke_color;
        this.stroke_gradient = stroke_gradient;

        this.stroke_width = stroke_width;

        this.stroke_cap = stroke_cap;
    }

    /**
     * Leaves every field at its Java default (0, and null for the gradients and cap) until
     * fromBundle or the setters assign them.
     */
    @Deprecated
    public FillInfo () {

    }

    /**
     * Primitives and the cap are copied directly, while non-null gradients are duplicated and null
     * ones stay null.
     */
    public FillInfo (FillInfo x) {
        this(x.getFill_type(),
                x.getFill_color(),
                (x.getFill_gradient() != null)?x.getFill_gradient().copy():null,
                x.getStroke_type(),
                x.getStroke_color(),
                (x.getStroke_gradient() != null)?x.getStroke_gradient().copy():null,
                x.getStroke_width(),
                x.getStroke_cap());
    }

    /**
     * Both gradients must be non-null here, since each is serialized by calling convertToStringV2
     * on it.
     */
    Bundle toBundle () {
        Bundle data = new Bundle();
        data.putInt("NyqG",fill_type);
        data.putInt("9vwh",fill_color);
        data.putString("A67W",fill_gradient.convertToStringV2());

        data.putInt("JrtC",stroke_type);
        data.putInt("UJ3K",stroke_color);
        data.putString("5CVh",stroke_gradient.convertToStringV2());
        data.putInt("vtf8",stroke_width);
        // ROUND is stored as 0 and BUTT as 1; any other cap, SQUARE included, is stored as 2.
        data.putInt("yMR4",(this.stroke_cap == Paint.Cap.ROUND)?0:(this.stroke_cap == Paint.Cap.BUTT)?1:2);
        return data;
    }

    void fromBundle (Bundle data) {
        // A null bundle leaves every field unchanged.
        if (data == null) {
            return;
        }
        // A missing cap key reads as 0 and becomes ROUND, and any value other than 0 or 1 becomes
        // SQUARE.
        int tmpc = data.getInt("yMR4",0);
        this.stroke_cap = (tmpc == 0)?Paint.Cap.ROUND:(tmpc == 1)?Paint.Cap.BUTT:Paint.Cap.SQUARE;
        this.fill_type = data.getInt("NyqG");
        this.fill_color = data.getInt("9vwh");
        // New gradient objects are always built from the stored strings, so none are shared with
        // an earlier state.
        this.fill_gradient = new GradientFill(data.getString("A67W"));

        this.stroke_type = data.getInt("JrtC");
        this.stroke_color = data.getInt("UJ3K");
        this.stroke_gradient = new GradientFill(data.getString("5CVh"));
        this.stroke_width = data.getInt("vtf8");
    }

    public int getFill_type() {
        return fill_type;
    }

    public void setFill_type(int fill_type) {
        this.fill_type = fill_type;
    }

    public int getFill_color() {
        return fill_color;
    }

    public void setFill_color(int fill_color) {
        this.fill_color = fill_color;
    }

    public GradientFill getFill_gradient() {
        return fill_gradient;
    }

    public void setFill_gradient(GradientFill fill_gradient) {
        this.fill_gradient = (fill_gradient != null)?fill_gradient.copy():null;
    }

    public int getStroke_type() {
        return stroke_type;
    }

    public void setStroke_type(int stroke_type) {
        this.stroke_type = stroke_type;
    }

    public int getStroke_color() {
        return stroke_color;
    }

    public void setStroke_color(int stroke_color) {
        this.stroke_color = stroke_color;
    }

    public GradientFill getStroke_gradient() {
        return stroke_gradient;
    }

    public void setStroke_gradient(GradientFill stroke_gradient) {
        this.stroke_gradient = (stroke_gradient != null)?stroke_gradient.copy():null;
    }

    public int getStroke_width() {
        return stroke_width;
    }

    public void setStroke_width(int stroke_width) {
        this.stroke_width = stroke_width;
    }

    public Paint.Cap getStroke_cap() {
        return stroke_cap;
    }

    public void setStroke_cap(Paint.Cap stroke_cap) {
        this.stroke_cap = stroke_cap;
    }

    void applyCapOnPaint (Paint paint) {
        paint.setStrokeCap(this.stroke_cap);
        // The join follows the cap: ROUND gives a round join, BUTT a bevel, and any other cap a
        // miter, so corners match the line ends.
        paint.setStrokeJoin((this.stroke_cap == Paint.Cap.ROUND)?Paint.Join.ROUND:(this.stroke_cap == Paint.Cap.BUTT)?Paint.Join.BEVEL:Paint.Join.MITER);
    }

    /**
     * A deep copy as far as the gradients go, through the copy constructor.
     */
    FillInfo copy () {
        return new FillInfo(this);
    }
}
