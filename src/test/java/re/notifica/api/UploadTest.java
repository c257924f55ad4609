/*
 * Checks that Upload.calculateSampleSize turns bitmap bounds into a power-of-two sample size,
 * feeding it only outWidth and outHeight.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Upload.calculateSampleSize(options);
    }

    @Test
    public void photosAreSampledDownByPowersOfTwoToAtMostMaxPixels() {
        // Factor 4 would still leave 648×486, above the 640×480 that stays at 1, so 8 is expected;
        // zero bounds yield 1, not 0.
        assertEquals(8, sampleSize(2592, 1944));
        assertEquals(1, sampleSize(640, 480));
        assertEquals(2, sampleSize(641, 480));
        assertEquals(1, sampleSize(0, 0));
    }
}
