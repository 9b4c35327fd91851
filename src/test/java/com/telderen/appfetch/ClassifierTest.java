/*
 * Checks Classifier's two rules: classify(int) sorts one pixel into a colour class or -1, and
 * classify(Bitmap) reduces an icon to its dominant classes. Colours are built from HSV, so each
 * assertion rests on a chosen hue, saturation and value.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telderen.appfetch.applicationControllers.Classifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour classification rules for pixels and icons.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassifierTest {

    private static int hsv(float hue, float saturation, float value) {
        // HSVToColor takes the hue in degrees, 0 to 360, and the saturation and value from 0 to 1,
        // and returns an opaque colour.
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    @Test
    public void pixelsFallIntoHueBandsWithDarkGreyAndPaleRules() {
        // An alpha of 100 out of 255 is not classified, so even pure red gives -1.
        assertEquals(-1, Classifier.classify(Color.argb(100, 255, 0, 0)));
        // A value of 0.2 counts as black whatever the hue; here the hue is green.
        assertEquals(Classifier.CLASSIFIED_BLACK, Classifier.classify(hsv(120, 1f, 0.2f)));
        // At a saturation of 0.1, a value of 0.5 gives grey, while the next line's value of 0.9
        // gives -1, so near-white pixels count for nothing.
        assertEquals(Classifier.CLASSIFIED_GREY, Classifier.classify(hsv(0, 0.1f, 0.5f)));
        assertEquals(-1, Classifier.classify(hsv(0, 0.1f, 0.9f)));
        assertEquals(Classifier.CLASSIFIED_RED, Classifier.classify(hsv(5, 1f, 1f)));
        // Red wraps around the hue circle: 5 and 350 degrees are both red at full saturation,
        // while 350 at half saturation is purple.
        assertEquals(Classifier.CLASSIFIED_RED, Classifier.classify(hsv(350, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_PURPLE, Classifier.classify(hsv(350, 0.5f, 1f)));
        assertEquals(Classifier.CLASSIFIED_ORANGE, Classifier.classify(hsv(30, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_YELLOW, Classifier.classify(hsv(60, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_GREEN, Classifier.classify(hsv(120, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_TEAL, Classifier.classify(hsv(180, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_BLUE, Classifier.classify(hsv(220, 1f, 1f)));
        assertEquals(Classifier.CLASSIFIED_PURPLE, Classifier.classify(hsv(300, 1f, 1f)));
    }

    private static Bitmap stripes(int... colours) {
        // One row with one pixel per argument, so each colour listed has the same weight in the
        // icon.
        Bitmap bitmap = Bitmap.createBitmap(colours.length, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < colours.length; x++) {
            bitmap.setPixel(x, 0, colours[x]);
        }
        return bitmap;
    }

    @Test
    public void iconsKeepTheirDominantColoursOrFallBackToGreyOrMixed() {
        int red = Color.RED, blue = Color.BLUE, grey = Color.DKGRAY;
        // Three red pixels, one blue and one transparent give red alone; the next case, with three
        // red, two blue and two green, still gives red only.
        assertArrayEquals(new int[]{Classifier.CLASSIFIED_RED}, Classifier.classify(stripes(red, red, red, blue, Color.TRANSPARENT)));
        assertArrayEquals(new int[]{Classifier.CLASSIFIED_RED}, Classifier.classify(stripes(red, red, red, blue, blue, Color.GREEN, Color.GREEN)));
        // Two reds and two blues, ahead of one green, both come back; the test checks only their
        // sum, not their order.
        int[] two = Classifier.classify(stripes(red, red, blue, blue, Color.GREEN));
        assertEquals(2, two.length);
        assertEquals(Classifier.CLASSIFIED_RED + Classifier.CLASSIFIED_BLUE, two[0] + two[1]);
        // Six colours with one pixel each: no class stands out, so the result is MIXED.
        assertArrayEquals(new int[]{Classifier.CLASSIFIED_MIXED}, Classifier.classify(stripes(red, blue, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN)));
        // Two dark greys and two blacks outnumber the three bright pixels, and the icon is classed
        // as GREY.
        assertArrayEquals(new int[]{Classifier.CLASSIFIED_GREY}, Classifier.classify(stripes(grey, Color.BLACK, grey, Color.BLACK, red, blue, Color.GREEN)));
    }
}
