package jalsaro.pixellab;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test public void t() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> a.textContain.getWidth() > 0);
        ShapeComponent s = EditorTest.addSticker(a);
        float x = s.getX(), y = s.getY(), w = s.width_f;
        System.out.println("DBG x=" + x + " y=" + y + " w=" + w + " vw=" + s.getWidth() + " sel=" + s.isSelected() + " cw=" + a.textContain.getWidth());
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, 0, x + w / 2, y + w / 2, 0);
        System.out.println("DBG raw=" + e.getRawX() + " x=" + e.getX());
        Ui.drag(a.textContain, x + w / 2, y + w / 2, x + w / 2 + 20, y + w / 2 + 30, x + w / 2 + 40, y + w / 2 + 30);
        System.out.println("DBG after x=" + s.getX() + " y=" + s.getY());
        float nx = s.getX(), ny = s.getY();
        Ui.drag(a.textContain, nx + w, ny + w, nx + w * 1.25f, ny + w * 1.25f, nx + w * 1.5f, ny + w * 1.5f);
        System.out.println("DBG w=" + s.width_f + " vw=" + s.getWidth() + " sel=" + s.isSelected() + " cur=" + a.textContain.getCurrentShape());
    }
}
