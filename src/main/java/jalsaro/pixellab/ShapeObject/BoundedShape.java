/*
 * Builds an android Path outline for one ShapeLabel shape inside a given rectangle and keeps the
 * per-shape settings that go with it. Setting the label in the constructor or setShape recomputes
 * the aspect ratio and which flags in activeHandles are on. getInitialArea uses that ratio to
 * place a default box, and getPath uses it again in preview mode to fit the shape. getPath resets
 * and refills the single currentPath object on each call, so a Path it returned earlier changes on
 * the next call.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

public class BoundedShape {

    public int rect_roundedCorners = 0;
    public ShapeLabel currShapeLabel = ShapeLabel.rect;
    public int aspectX = 1, aspectY = 1;
    public handlesToggle activeHandles = new handlesToggle();
    boolean isPreview = false;
    Path currentPath;

    public BoundedShape(ShapeLabel s, boolean isPreview) {
        currShapeLabel = s;
        this.isPreview = isPreview;
        setAspect();
        setHandles();
        currentPath = new Path();
    }

    public void setShape(ShapeLabel newShape) {
        currShapeLabel = newShape;
        setAspect();
        // All flags go back on first because setHandles only clears some flags for several labels;
        // without this, handles the previous shape switched off would stay off.
        activeHandles.toggleAll(true);
        setHandles();
        currentPath.reset();
    }

    /**
     * Returns the largest box with the shape's ratio that fits in w by h, optionally halved,
     * centred in w by h: for arrow (26:5) in 100x100, scaleToFit = min(3.846, 20) = 3.846, giving
     * 100 x 19.23 shifted down 40.38; with half it is 50 x 9.62 centred at (50, 50).
     */
    public RectF getInitialArea(int w, int h, boolean half) { //w, h constraints; if half - half of this sized btmp
        // A zero side would give a zero scale and an empty box, so both fall back to 1.
        if (w == 0 || h == 0) { w = 1; h = 1; }
        float scaleToFit = Math.min((float)w / aspectX, (float)h / aspectY);
        RectF initArea = new RectF(0, 0, aspectX * scaleToFit, aspectY * scaleToFit);
        if (half) {
            initArea.right *= 0.5f;
            initArea.bottom *= 0.5f;
        }
        // Integer division centres odd sizes on the lower pixel, e.g. w = 101 gives x = 50.
        Point targetCentre = new Point(w / 2, h / 2);
        initArea.offset(targetCentre.x - initArea.centerX(), targetCentre.y - initArea.centerY());
        return initArea;
    }

    /**
     * Traces points given as fractions of the box, scaled by width and height, from the origin;
     * getPath shifts them into place later. Extra entries in the longer array are ignored, and
     * fewer than two points add nothing.
     */
    private void addPointsToPath(float[] x, float[] y, float width, float height, boolean close) {
        int l = Math.min(x.length, y.length);
        if (l > 1) {
            for (int i = 0; i < l; ++i) {
                if (i == 0) {
                    currentPath.moveTo(x[i] * width, y[i] * height);
                } else {
                    currentPath.lineTo(x[i] * width, y[i] * height);
                }
            }
            if (close)
                currentPath.close();
        }
    }

    private void addPointsToPath(float[] x, float[] y, float width, float height) {
        addPointsToPath(x, y, width, height, true);
    }

    /**
     * Width-to-height ratio per label; labels not listed stay 1:1.
     */
    private void setAspect() {
        aspectX = 1;
        aspectY = 1;
        switch (currShapeLabel) {
            case varrow:
                aspectX = 5;
                aspectY = 26;
                break;
            case post:
            case cpost:
                aspectX = 3;
                aspectY = 1;
                break;
            case arrow:
            case darrow:
                aspectX = 26;
                aspectY = 5;
                break;
            case bubble1:
                aspectX = 9;
                aspectY = 7;
                break;
            case bubble2:
                aspectX = 19;
                aspectY = 17;
                break;
            case arc:
                aspectX = 2;
                aspectY = 1;
                break;
        }
    }

    //turning off undesirable handles
    private void setHandles() {
        // The arrow group keeps only active_1H and active_H1; the rect group clears three flags
        // and leaves the rest as set by the constructor's defaults or setShape's reset;
        // applyPreset1 sets all eight itself.
        switch (currShapeLabel) {
            case arrow:
            case darrow:
            case varrow:
                activeHandles.toggleAll(false);
                activeHandles.active_1H = true;
                activeHandles.active_H1 = true;
                break;
            case rect:
            case oval:
            case arc:
            case tri1:
            case tri2:
                activeHandles.active_00 = false;
                activeHandles.active_01 = false;
                activeHandles.active_10 = false;
                break;
            default:
                activeHandles.applyPreset1();
        }
    }

    /**
     * Shapes that set releativeOffsetSpecified are drawn from (0, 0) using only w and h and moved
     * to area's corner at the end; oval, rect, arc and the fallback use area's coordinates
     * directly.
     */
    public Path getPath(RectF area) {
        currentPath.reset();
        // Preview swaps area for the largest centred box of the shape's ratio: a 200x100 area with
        // oval (1:1) gives scaleF = 100 and the box (50, 0, 150, 100).
        if (isPreview) {
            float scaleF = Math.min(area.width() / aspectX, area.height() / aspectY);
            RectF fitted = new RectF(0, 0, aspectX * scaleF, aspectY * scaleF);
            fitted.offset(area.centerX() - fitted.centerX(), area.centerY() - fitted.centerY());
            area = fitted;
        }

        float w = area.width(), h = area.height();
        boolean releativeOffsetSpecified = false;

        switch (currShapeLabel) {
            case oval:
                currentPath.addOval(area, Path.Direction.CW);
                break;
            case rect:
                // Radius is rect_roundedCorners percent of half the longer side: 200x100 at 20
                // gives 200 * 0.2 * 0.5 = 20.
                float cR = Math.max(area.width(), area.height()) * ((float)rect_roundedCorners / 100) * 0.5f;
                currentPath.addRoundRect(area, cR, cR, Path.Direction.CW);
                break;
            case arrow: {
                releativeOffsetSpecified = true;
                // ct is where the head starts: the head is h wide unless that exceeds half the
                // width, so 260x50 gives ct = 210 and 80x50 gives max(30, 40) = 40.
                float ct = Math.max(w - h, w / 2f);
                currentPath.moveTo(0, h * 0.25f);
                currentPath.lineTo(ct, h * 0.25f);
                currentPath.lineTo(ct, 0);
                currentPath.lineTo(w, h * 0.5f);
                currentPath.lineTo(ct, h);
                currentPath.lineTo(ct, h * 0.75f);
                currentPath.lineTo(0, h * 0.75f);
                currentPath.close();
                break;
            }
            case darrow: {
                releativeOffsetSpecified = true;
                // ofv is each head's length, h capped at 37.5% of the width so both heads fit:
                // 260x50 gives 50, 100x50 gives 37.5.
                float ofv = Math.min(h, w * 0.375f);
                currentPath.moveTo(0, h * 0.5f);
                currentPath.lineTo(ofv, 0);
                currentPath.lineTo(ofv, h * 0.25f);
                currentPath.lineTo(w - ofv, h * 0.25f);
                currentPath.lineTo(w - ofv, 0);
                currentPath.lineTo(w, h * 0.5f);
                currentPath.lineTo(w - ofv, h);
                currentPath.lineTo(w - ofv, h * 0.75f);
                currentPath.lineTo(ofv, h * 0.75f);
                currentPath.lineTo(ofv, h);
                currentPath.close();
                break;
            }
            case varrow: {
                releativeOffsetSpecified = true;
                // Upright form of arrow, with ct the y where the head starts and the tip at (w/2,
                // h).
                float ct = Math.max((h - w), h / 2f);
                currentPath.moveTo(w * 0.25f, 0);
                currentPath.lineTo(w * 0.25f, ct);
                currentPath.lineTo(0, ct);
                currentPath.lineTo(w * 0.5f, h);
                currentPath.lineTo(w, ct);
                currentPath.lineTo(w * 0.75f, ct);
                currentPath.lineTo(w * 0.75f, 0);
                currentPath.close();
                break;
            }
            case bubble1:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0f, 1f, 1f, 0.41f, 0.13f, 0.17f, 0f}, new float[] {0f, 0f, 0.8f, 0.8f, 1f, 0.8f, 0.8f}, w, h);
            break;
            case bubble2:
                releativeOffsetSpecified = true;
                // Closed loop of cubic curves from and back to (0.1, 0.8); values outside 0..1
                // occur only in control points, while each curve's end point stays inside the box.
                currentPath.moveTo(w * 0.1f, h * 0.8f);
                currentPath.cubicTo(w * 0.1f, h * 0.73f, w * 0.05f, h * 0.67f, w * 0.03f, h * 0.6f);
                currentPath.cubicTo(w * -0.02f, h * 0.47f, w * 0.02f, h * 0.3f, w * 0.08f, h * 0.21f);
                currentPath.cubicTo(w * 0.23f, h * 0f, w * 0.56f, h * -0.04f, w * 0.73f, h * 0.05f);
                currentPath.cubicTo(w * 0.88f, h * 0.12f, w * 1f, h * 0.27f, w * 1f, h * 0.47f);
                currentPath.cubicTo(w * 1f, h * 0.67f, w * 0.86f, h * 0.83f, w * 0.69f, h * 0.89f);
                currentPath.cubicTo(w * 0.51f, h * 0.95f, w * 0.34f, h * 0.90f, w * 0.23f, h * 0.92f);
                currentPath.cubicTo(w * 0.14f, h * 0.93f, w * 0.09f, h * 0.97f, w * 0.02f, h * 0.99f);
                currentPath.cubicTo(w * 0.04f, h * 0.94f, w * 0.10f, h * 0.86f, w * 0.10f, h * 0.80f);
                break;
            case post:
                releativeOffsetSpecified = true;
                // cMultW is the point's share of the width, half the height-to-width ratio capped
                // at 0.375: 300x100 gives 0.1667, so the point starts at x = 250.
                float cMultW = Math.min(h / w / 2, 0.375f);
                addPointsToPath(new float[] {0f, (1f - cMultW), 1f, (1f - cMultW), 0f}, new float[] {0f, 0f, 0.5f, 1f, 1f}, w, h);
            break;
            case cpost:
                releativeOffsetSpecified = true;
                cMultW = Math.min(h / w / 2, 0.375f);
                addPointsToPath(new float[] {cMultW, (1f - cMultW), 1f, (1f - cMultW), cMultW}, new float[] {0f, 0f, 0.5f, 1f, 1f}, w, h, false);
                // The ellipse is 2 * cMultW * w wide, so its left half, swept from 90 to 270
                // degrees, runs from (cMultW * w, h) to (cMultW * w, 0), meeting the ends of the
                // open straight edges.
                RectF r = new RectF(0, 0, w * (cMultW * 2), h);
                currentPath.addArc(r, 90, 180);
                currentPath.close();
                break;
            case tri1: //TopMidytoBotRight RtoL
                releativeOffsetSpecified = true;
                currentPath.moveTo(w * 0.5f, 0);
                currentPath.lineTo(w, h);
                currentPath.lineTo(0, h);
                currentPath.close();
                break;
            case tri2:
                releativeOffsetSpecified = true;
                currentPath.moveTo(0, 0);
                currentPath.lineTo(0, h);
                currentPath.lineTo(w, h);
                currentPath.close();
                break;
            case arc:
                // The ellipse is twice the area's height, so its upper half, swept from 180 to 360
                // degrees, fills the area's width and height.
                RectF r2 = new RectF(area.left, area.top, area.right, area.top + (area.height() * 2));
                currentPath.addArc(r2, 180, 180);
                break;
            case star:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.5f, 0.61f, 1f, 0.7f, 0.8f, 0.5f, 0.2f, 0.3f, 0f, 0.39f},
                        new float[] {0f, 0.38f, 0.38f, 0.61f, 1f, 0.76f, 1f, 0.61f, 0.38f, 0.38f}, w, h);
            break;
            case heart:
                releativeOffsetSpecified = true;
                // Two lobes meet at (0.5, 0.2) above the tip at (0.5, 1); the -0.32 and 1.32
                // values are control points that round the outer sides.
                currentPath.moveTo(w * 0.5f, h);
                currentPath.cubicTo(w * 0.75f, h * 0.875f, w * 1.32f, h * 0f, w * 0.75f, h * 0f);
                currentPath.cubicTo(w * 0.625f, h * 0f, w * 0.50f, h * 0.1f, w * 0.5f, h * 0.2f);
                currentPath.cubicTo(w * 0.50f, h * 0.1f, w * 0.375f, h * 0f, w * 0.25f, h * 0f);
                currentPath.cubicTo(w * -0.32f, h * 0f, w * 0.25f, h * 0.875f, w * 0.5f, h);
                currentPath.close();
                break;
            case lightning:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0f, 0.39f, 0.58f, 0.52f, 0.76f, 0.67f, 1f, 0.48f, 0.57f, 0.24f, 0.37f, 0f},
                                new float[] {0.18f, 0, 0.28f, 0.32f, 0.55f, 0.60f, 1, 0.69f, 0.65f, 0.45f, 0.39f, 0.18f}, w, h);
            break;
            case diamond:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.5f, 1f, 0.5f, 0f}, new float[] {0.0f, 0.5f, 1, 0.5f}, w, h);
            break;
            case pent:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.5f, 1f, 0.8f, 0.2f, 0f}, new float[] {0.0f, 0.38f, 1, 1, 0.38f}, w, h);
            break;
            case hex:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.25f, 0.75f, 1f, 0.75f, 0.25f, 0f}, new float[] {0.0f, 0, 0.5f, 1, 1, 0.5f}, w, h);
            break;
            case bubble3:
                releativeOffsetSpecified = true;
                currentPath.addOval(new RectF(0, 0, w, h * 0.66f), Path.Direction.CW);
                // The circle radii scale with width only.
                currentPath.addCircle(w * 0.75f, h * 0.8f, w * 0.09f, Path.Direction.CW);
                currentPath.addCircle(w * 0.92f, h * 0.92f, w * 0.051f, Path.Direction.CW);
                break;
            case oct:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.3f, 0.7f, 1f, 1f, 0.7f, 0.3f, 0f, 0f}, new float[] {0.0f, 0, 0.3f, 0.7f, 1, 1f, 0.7f, 0.3f}, w, h);
            break;
            case exit:
                releativeOffsetSpecified = true;
                addPointsToPath(new float[] {0.1f, 0.5f, 0.9f, 1f, 0.6f, 1f, 0.9f, 0.5f, 0.1f, 0f, 0.4f, 0f},
                                 new float[] {0.0f, 0.4f, 0, 0.1f, 0.5f, 0.9f, 1f, 0.6f, 1f, 0.9f, 0.5f, 0.1f}, w, h);
            break;
            case drop:
                releativeOffsetSpecified = true;
                // An open corner triangle at the top right plus the full oval give a drop pointing
                // at (w, 0).
                addPointsToPath(new float[] {1f, 1f, 0.5f}, new float[] {0, 0.5f, 0}, w, h, false);
                currentPath.addOval(new RectF(0, 0, w, h), Path.Direction.CW);
                currentPath.close();
                break;
            default:
                // Fallback for any label without its own case.
                currentPath.addRect(area, Path.Direction.CW);
        }

        if (releativeOffsetSpecified)
            currentPath.offset(area.left, area.top);
        return currentPath;
    }

    public enum ShapeLabel {
        rect, oval, arc, arrow, tri1, tri2, star, heart, lightning, diamond, pent, hex, bubble1, bubble2, bubble3, darrow, varrow, oct, exit, post, cpost, drop
    }

    /**
     * Eight flags, all true when created; toggleMain sets the four with digit suffixes,
     * toggleSecondary the four containing H, toggleAll both.
     */
    class handlesToggle
    {
        boolean active_00 = true, active_10 = true, active_11 = true, active_01 = true,
                active_H0 = true, active_1H = true, active_H1 = true, active_0H = true;
        void toggleMain(boolean t) {
            active_01 = t;
            active_11 = t;
            active_10 = t;
            active_00 = t;
        }
        void toggleSecondary(boolean t) {
            active_0H = t;
            active_H1 = t;
            active_1H = t;
            active_H0 = t;
        }
        void toggleAll(boolean t) {
            active_01 = t;
            active_11 = t;
            active_10 = t;
            active_00 = t;
            active_0H = t;
            active_H1 = t;
            active_1H = t;
            active_H0 = t;
        }
        /**
         * Leaves only active_11, active_0H and active_H0 on.
         */
        public void applyPreset1() {
            active_01 = false; active_10 = false; active_11 = true; active_00 = false;
            active_0H = true; active_H1 = false; active_1H = false; active_H0 = true;
        }
    }
}
