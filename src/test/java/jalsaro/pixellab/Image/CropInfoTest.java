/*
 * Checks that a CropInfo built from its own makeBundle output keeps the rotation and the flags,
 * and keeps the crop portion to thousandths.
 */
package jalsaro.pixellab.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropInfoTest {

    @Test
    public void cropSurvivesItsBundleInThousandths() {
        CropInfo info = new CropInfo(CropInfo.makeBundle(new RectF(12.3456f, 5, 80, 95.5f), 90, true, true, false));
        // 12.3456 comes back as 12.345 within 0.0001, so the fourth decimal is dropped rather than
        // rounded up.
        assertEquals(12.345f, info.getPortion().left, 0.0001f);
        assertEquals(95.5f, info.getPortion().bottom, 0.0001f);
        assertEquals(90, info.getRot());
        assertTrue(info.isCircular() && info.isFlipH() && !info.isFlipV());
    }
}
