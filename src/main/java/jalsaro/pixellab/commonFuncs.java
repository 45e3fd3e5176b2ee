package jalsaro.pixellab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the editor: units, geometry, rectangles, bitmaps, colours, strings and
 * files. Angles are in degrees; in screen coordinates (y down) a positive angle turns clockwise,
 * as View.setRotation does.
 */
public class commonFuncs {

    private static final Random random = new Random();

    private commonFuncs() {
    }

    // --- Units ---

    public static float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPxInt(int dp) {
        return (int) dpToPx(dp);
    }

    public static float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    // --- Geometry ---

    public static float dist(PointF a, PointF b) {
        return dist(a.x, a.y, b.x, b.y);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * a + (b - a) * factor: 0.5 is the middle of a-b, 2 mirrors a through b, -1 mirrors b through a.
     */
    public static PointF pointAlongSegment(PointF a, PointF b, float factor) {
        return new PointF(a.x + (b.x - a.x) * factor, a.y + (b.y - a.y) * factor);
    }

    /**
     * The point on the line a-b, in the direction from a to b, at the given distance from a
     * (fromPoint 0) or beyond b (fromPoint 1).
     */
    public static PointF pointAlongSegment(PointF a, PointF b, int fromPoint, float distance) {
        float len = dist(a, b);
        if (len == 0) return new PointF(fromPoint == 0 ? a.x : b.x, fromPoint == 0 ? a.y : b.y);
        PointF origin = fromPoint == 0 ? a : b;
        return new PointF(origin.x + (b.x - a.x) / len * distance, origin.y + (b.y - a.y) / len * distance);
    }

    /**
     * Moves p in place by the given distance in the direction from a to b.
     */
    public static void translatePointAlongVector(PointF p, PointF a, PointF b, float distance) {
        float len = dist(a, b);
        if (len == 0) return;
        p.offset((b.x - a.x) / len * distance, (b.y - a.y) / len * distance);
    }

    public static PointF rotateAroundDegrees(PointF p, PointF center, float degrees) {
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float dx = p.x - center.x, dy = p.y - center.y;
        return new PointF(center.x + dx * cos - dy * sin, center.y + dx * sin + dy * cos);
    }

    /**
     * Rotates the point (x, y) around (cx, cy) and writes the result to out[0], out[1].
     */
    public static void rotateAroundFloat(int x, int y, float cx, float cy, int degrees, float[] out) {
        PointF r = rotateAroundDegrees(new PointF(x, y), new PointF(cx, cy), degrees);
        out[0] = r.x;
        out[1] = r.y;
    }

    /**
     * The angle in degrees from the ray center-p2 to the ray center-p1, in -180..180.
     */
    public static float getAngleThreePoints(float x1, float y1, float cx, float cy, float x2, float y2) {
        double a = Math.toDegrees(Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y2 - cy, x2 - cx));
        while (a > 180) a -= 360;
        while (a < -180) a += 360;
        return (float) a;
    }

    /**
     * Rounds to whole degrees in -180..179.
     */
    public static int normalizeAngle(float degrees) {
        int a = Math.round(degrees) % 360;
        if (a >= 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /**
     * The nearest of the points within radius of (x, y), or null; on a tie the first listed wins.
     */
    public static PointF getSelected(float x, float y, float radius, PointF... points) {
        PointF best = null;
        float bestDist = radius;
        for (PointF p : points) {
            float d = dist(x, y, p.x, p.y);
            if (d <= bestDist && (best == null || d < bestDist)) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * True when every value equals the first argument.
     */
    public static boolean checkEquality(float value, float... values) {
        for (float v : values) if (v != value) return false;
        return true;
    }

    public static float clipValue(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Splits the cubic p0..p3 at t (de Casteljau): {p0-p1 at t, p2-p3 at t, the first half's
     * second handle, the second half's first handle, the point on the curve}.
     */
    public static PointF[] getPointOnCurve(PointF p0, PointF p1, PointF p2, PointF p3, float t) {
        PointF q0 = pointAlongSegment(p0, p1, t), q1 = pointAlongSegment(p1, p2, t), q2 = pointAlongSegment(p2, p3, t);
        PointF r0 = pointAlongSegment(q0, q1, t), r1 = pointAlongSegment(q1, q2, t);
        return new PointF[]{q0, q2, r0, r1, pointAlongSegment(r0, r1, t)};
    }

    /**
     * The points of the cubic p0..p3 where x or y turns, for t strictly inside 0..1.
     */
    public static PointF[] findExtremaCubicCurve(PointF p0, PointF p1, PointF p2, PointF p3) {
        List<Float> ts = new ArrayList<>();
        addTurningPoints(ts, p0.x, p1.x, p2.x, p3.x);
        addTurningPoints(ts, p0.y, p1.y, p2.y, p3.y);
        PointF[] result = new PointF[ts.size()];
        for (int i = 0; i < result.length; i++) result[i] = getPointOnCurve(p0, p1, p2, p3, ts.get(i))[4];
        return result;
    }

    private static void addTurningPoints(List<Float> ts, float a, float b, float c, float d) {
        // derivative / 3 = qa t^2 + qb t + qc
        double qa = -a + 3 * b - 3 * c + d, qb = 2 * (a - 2 * b + c), qc = b - a;
        double[] roots;
        if (Math.abs(qa) < 1e-9) {
            roots = Math.abs(qb) < 1e-9 ? new double[0] : new double[]{-qc / qb};
        } else {
            double disc = qb * qb - 4 * qa * qc;
            if (disc < 0) return;
            double s = Math.sqrt(disc);
            roots = new double[]{(-qb + s) / (2 * qa), (-qb - s) / (2 * qa)};
        }
        for (double t : roots) if (t > 0 && t < 1) ts.add((float) t);
    }

    /**
     * True when the segments a1-a2 and b1-b2 cross or touch.
     */
    public static boolean intersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d1 = cross(b1, b2, a1), d2 = cross(b1, b2, a2), d3 = cross(a1, a2, b1), d4 = cross(a1, a2, b2);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
            return true;
        return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
                || (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
    }

    private static float cross(PointF a, PointF b, PointF p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }

    private static boolean onSegment(PointF a, PointF b, PointF p) {
        return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
    }

    /**
     * Sets out to the union of the bounds of the given paths; null paths are skipped.
     */
    public static void computePathsBounds(RectF out, Path... paths) {
        RectF b = new RectF();
        boolean first = true;
        for (Path p : paths) {
            if (p == null) continue;
            p.computeBounds(b, true);
            if (first) out.set(b);
            else out.union(b);
            first = false;
        }
    }

    /**
     * The rectangle with the insides of the paths cut out of it.
     */
    public static Path invertPath(ArrayList<Path> paths, float left, float top, float right, float bottom) {
        Path result = new Path();
        result.addRect(left, top, right, bottom, Path.Direction.CW);
        for (Path p : paths) result.op(p, Path.Op.DIFFERENCE);
        return result;
    }

    /**
     * Fills rect with its left corners rounded if roundLeft and its right corners if roundRight.
     */
    public static void drawRoundedRectCustom(RectF rect, int radius, boolean roundLeft, boolean roundRight, Paint paint, Canvas canvas) {
        float l = roundLeft ? radius : 0, r = roundRight ? radius : 0;
        Path p = new Path();
        p.addRoundRect(rect, new float[]{l, l, r, r, r, r, l, l}, Path.Direction.CW);
        canvas.drawPath(p, paint);
    }

    // --- Rectangles ---

    public static ArrayList<String> rectFToArr(RectF r) {
        return new ArrayList<>(Arrays.asList(String.valueOf(r.left), String.valueOf(r.top), String.valueOf(r.right), String.valueOf(r.bottom)));
    }

    public static RectF arrToRectF(ArrayList<String> a) {
        return new RectF(Float.parseFloat(a.get(0)), Float.parseFloat(a.get(1)), Float.parseFloat(a.get(2)), Float.parseFloat(a.get(3)));
    }

    /**
     * A rectangle given in percent of a w x h area, in pixels of that area.
     */
    public static RectF absolutePortionF(RectF percent, int w, int h) {
        return new RectF(percent.left / 100f * w, percent.top / 100f * h, percent.right / 100f * w, percent.bottom / 100f * h);
    }

    /**
     * Mirrors a percent rectangle in place: 10..40 flipped becomes 60..90.
     */
    public static void flipPortion(RectF r, boolean flipH, boolean flipV) {
        if (flipH) r.set(100 - r.right, r.top, 100 - r.left, r.bottom);
        if (flipV) r.set(r.left, 100 - r.bottom, r.right, 100 - r.top);
    }

    public static boolean isValidRect(RectF r) {
        return r != null && r.width() > 0 && r.height() > 0;
    }

    public static boolean equalsRectF(RectF a, RectF b) {
        return a == null ? b == null : a.equals(b);
    }

    // --- Bitmaps ---

    public static boolean isValidImage(Bitmap b) {
        return b != null && !b.isRecycled() && b.getWidth() > 0 && b.getHeight() > 0;
    }

    /**
     * The largest power of two that keeps the sampled image at least as large as requested on
     * both sides: 4000x3000 for 1000x700 gives 4 (1000x750). A request without a size gives 1.
     */
    public static int getInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return inSample;
        while (width / (inSample * 2) >= reqWidth && height / (inSample * 2) >= reqHeight) inSample *= 2;
        return inSample;
    }

    /**
     * Width and height of an image file; throws if it is not a readable image.
     */
    public static int[] getDimensionsFromPath(String path) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Not an image: " + path);
        return new int[]{o.outWidth, o.outHeight};
    }

    public static int[] getDimensionsFromAssets(String path, Context context) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Not an image: " + path);
        return new int[]{o.outWidth, o.outHeight};
    }

    public static int getInSampleFromFile(String path, int reqWidth, int reqHeight) throws IOException {
        int[] d = getDimensionsFromPath(path);
        return getInSampleSize(d[0], d[1], reqWidth, reqHeight);
    }

    public static Bitmap getBitmapFromPath(String path, int inSampleSize) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, inSampleSize);
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) throw new IOException("Cannot decode " + path);
        return b;
    }

    public static Bitmap loadBitmap(String path, int inSampleSize) throws IOException {
        return getBitmapFromPath(path, inSampleSize);
    }

    public static Bitmap loadBitmapFromAsset(Context context, String path, int inSampleSize) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, inSampleSize);
        Bitmap b;
        try (InputStream in = context.getAssets().open(path)) {
            b = BitmapFactory.decodeStream(in, null, o);
        }
        if (b == null) throw new IOException("Cannot decode " + path);
        return b;
    }

    /**
     * Crops to a portion given in percent, then rotates by a multiple of 90 degrees and mirrors, as
     * the cropper shows it.
     */
    public static Bitmap cropRotBitmap(Bitmap src, RectF portion, int rotation, boolean flipH, boolean flipV) {
        RectF abs = absolutePortionF(portion, src.getWidth(), src.getHeight());
        Rect r = new Rect((int) abs.left, (int) abs.top, (int) abs.right, (int) abs.bottom);
        r.intersect(0, 0, src.getWidth(), src.getHeight());
        Matrix m = new Matrix();
        m.postRotate(rotation);
        m.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        return Bitmap.createBitmap(src, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()), m, true);
    }

    // --- Colours ---

    public static int fromHex(String hex) {
        return Color.parseColor(hex);
    }

    /**
     * The opposite colour with the same alpha.
     */
    public static int invertColor(int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    public static boolean isDarkColor(int color) {
        return Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f < 128;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        return isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    // --- Strings and bundles ---

    public static String boolToString(boolean b) {
        return String.valueOf(b);
    }

    public static boolean stringToBool(String s) {
        return Boolean.parseBoolean(s);
    }

    public static String directionToString(Path.Direction d) {
        return d.name();
    }

    public static Path.Direction stringToDirection(String s) {
        return Path.Direction.valueOf(s);
    }

    public static boolean compareStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when both bundles hold the same keys with equal values, nested bundles compared the same
     * way and arrays by content.
     */
    public static boolean equalBundles(Bundle a, Bundle b) {
        if (a == null || b == null) return a == b;
        if (!a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet()) {
            Object x = a.get(key), y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle) {
                if (!equalBundles((Bundle) x, (Bundle) y)) return false;
            } else if (!Arrays.deepEquals(new Object[]{x}, new Object[]{y})) {
                return false;
            }
        }
        return true;
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append((char) ('a' + random.nextInt(26)));
        return sb.toString();
    }

    /**
     * Shuffles the array in place.
     */
    public static void shuffleJsonArray(JSONArray array) throws JSONException {
        for (int i = array.length() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object t = array.get(i);
            array.put(i, array.get(j));
            array.put(j, t);
        }
    }

    // --- Files ---

    public static String getFileNameNoExtension(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public static String getFileExtension(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(dot + 1) : "";
    }

    /**
     * The file called name in dir, or, if that is taken, the first free "base_1.ext", "base_2.ext"...
     */
    public static File returnAvailableFile(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) f = new File(dir, base + "_" + i + ext);
        return f;
    }

    /**
     * Copies a file, or a folder with everything in it, creating the destination's folders.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("Cannot create " + dst);
            String[] children = src.list();
            if (children != null) for (String c : children) copyDirectory(new File(src, c), new File(dst, c));
        } else {
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                copy(in, out);
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Zips the files of a folder (and its subfolders) with paths relative to it. False on failure.
     */
    public static boolean zipFolder(String srcFolder, String zipPath) {
        File src = new File(srcFolder), zip = new File(zipPath);
        if (!src.isDirectory()) return false;
        if (zip.getParentFile() != null) zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            zipInto(out, src, "");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void zipInto(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                zipInto(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts a zip into a folder, which is created. Failures are printed.
     */
    public static void unzipFile(File zip, File destination) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            destination.mkdirs();
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File f = new File(destination, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        copy(in, out);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
