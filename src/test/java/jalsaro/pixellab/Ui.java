package jalsaro.pixellab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jalsaro.pixellab.controls.widgets.option_ui;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Finds and uses the editor's controls as a user would.
 */
public class Ui {

    /**
     * Starts the editor and waits until its canvas has a size.
     */
    public static MainActivity editor() throws Exception {
        return laidOut(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static MainActivity laidOut(ActivityController<MainActivity> c) throws Exception {
        Wait.until(() -> c.get().textContain.getWidth() > 0);
        return c.get();
    }

    /**
     * Taps the shown option button of the given action.
     */
    public static void option(MainActivity a, int action) throws Exception {
        Wait.until(() -> find(a.getWindow().getDecorView(), action) != null);
        find(a.getWindow().getDecorView(), action).findViewById(R.id.option_ui_icon).performClick();
        Wait.until(() -> true);
    }

    static option_ui find(View v, int action) {
        if (v instanceof option_ui && ((option_ui) v).actionDo == action && v.isShown()) return (option_ui) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                option_ui found = find(((ViewGroup) v).getChildAt(i), action);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Taps the item with this text in the newest window that shows it (menus and dialogs first).
     */
    @SuppressWarnings("unchecked")
    public static void menuItem(String text) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) f.get(global));
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            View item = findText(root, text);
            if (item != null) {
                item.performClick();
                Wait.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * FileProvider keeps the folders it resolved in a static map; tests share one class loader,
     * and each has its own app folder, so the map is emptied first.
     */
    public static void freshFileProvider() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static void tab(MainActivity a, int tabButton) throws Exception {
        a.findViewById(tabButton).performClick();
        Wait.until(() -> true);
    }

    /**
     * A one-finger drag through the points, given as x, y pairs in the view's coordinates.
     */
    public static void drag(View v, float... xy) {
        frame(v);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) send(v, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        send(v, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void send(View v, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Draws the window as a frame on a device would, so views have drawn their current state
     * (handle places are worked out while drawing).
     */
    public static void frame(View v) {
        View root = v.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /**
     * A press that a parent takes over (a scroll), so the view gets a cancel and no release.
     */
    public static void cancelledPress(View v, float x, float y) {
        frame(v);
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, x, y);
        send(v, t, MotionEvent.ACTION_CANCEL, x, y);
    }

    public static void tap(View v, float x, float y) {
        drag(v, x, y, x, y);
    }
}
