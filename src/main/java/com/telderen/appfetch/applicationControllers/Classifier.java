package com.telderen.appfetch.applicationControllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telderen.appfetch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Class in charge of colour classification.
 */
public class Classifier {

    public static final int CLASSIFIED_GREY = 0;
    public static final int CLASSIFIED_RED = 1;
    public static final int CLASSIFIED_ORANGE = 2;
    public static final int CLASSIFIED_YELLOW = 3;
    public static final int CLASSIFIED_GREEN = 4;
    public static final int CLASSIFIED_TEAL = 5;
    public static final int CLASSIFIED_BLUE = 6;
    public static final int CLASSIFIED_PURPLE = 7;
    public static final int CLASSIFIED_MIXED = 8;
    public static final int CLASSIFIED_BLACK = 9;

    public static final int TOTAL_COLORS;

    /**
     * Class values 0 to 9 index the rows of the rank table in classify(Bitmap), so this array must
     * list every class exactly once. Its length sizes that table and sets TOTAL_COLORS.
     */
    public static final int[] COLORS = {CLASSIFIED_BLUE,
            CLASSIFIED_RED,
            CLASSIFIED_GREEN,
            CLASSIFIED_MIXED,
            CLASSIFIED_GREY,
            CLASSIFIED_ORANGE,
            CLASSIFIED_BLACK,
            CLASSIFIED_YELLOW,
            CLASSIFIED_TEAL,
            CLASSIFIED_PURPLE};

    /**
     * Maps each class value to the drawable shown for it. Every entry of COLORS has a key here.
     */
    public static final HashMap<Integer, Integer> sColorMap = new HashMap<>();

    private static final int HUE = 0;
    private static final int SATURATION = 1;
    private static final int VALUE = 2;

    static {
        sColorMap.put(CLASSIFIED_GREY, R.drawable.grey_bar);
        sColorMap.put(CLASSIFIED_BLACK, R.drawable.black_bar);
        sColorMap.put(CLASSIFIED_RED, R.drawable.red_bar);
        sColorMap.put(CLASSIFIED_ORANGE, R.drawable.orange_bar);
        sColorMap.put(CLASSIFIED_YELLOW, R.drawable.yellow_bar);
        sColorMap.put(CLASSIFIED_GREEN, R.drawable.green_bar);
        sColorMap.put(CLASSIFIED_TEAL, R.drawable.teal_bar);
        sColorMap.put(CLASSIFIED_BLUE, R.drawable.blue_bar);
        sColorMap.put(CLASSIFIED_PURPLE, R.drawable.purple_bar);
        sColorMap.put(CLASSIFIED_MIXED, R.drawable.mixed_color);
        TOTAL_COLORS = COLORS.length;
    }
    /**
     * Looks at all the pixels in the bitmap and tries to classify them as different colors.
     * @param bm the bitmap.
     * @return an array of integers specifying the colors detected in the picture.
     */
    public static int[] classify(final Bitmap bm) {
        // Each row is {class, pixel count}. Rows never hit stay {0, 0}, so after sorting they read
        // as grey with a zero count and add nothing to the sums below.
        int[][] ranks = new int[COLORS.length][2];
        int[] ret;
        int cl = -1;
        int ctr = 0;
        float nrColored = 0;
        // Classify the pixels
        for (int i = 0; i < bm.getHeight(); i++) {
            for (int j = 0; j < bm.getWidth(); j++) {
                if (!bm.isRecycled()) {
                    // Make sure that the bitmap was not recycled.
                    if (bm.getPixel(j, i) == 0) {
                        continue;
                    }
                    cl = classify(bm.getPixel(j, i));
                    if (cl != -1) {
                        if (cl == CLASSIFIED_BLACK) {
                            Log.d("gg", "this should not happen....");
                        }
                        // Only pixels that got a class count toward the total, so near-white and
                        // translucent pixels are left out of every percentage.
                        nrColored++;
                        ranks[cl][1]++;
                        ranks[cl][0] = cl;
                    }
                }
            }
        }
        // We got the number of pixels of each color in the picture. Pick the most common ones.
        Arrays.sort(ranks,new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return b[1] - a[1]; //highest first
            }
        });
        ctr = 0;
        ArrayList<Integer> temp = new ArrayList<>();
        int colorNr = 0;
        int blackAndGrey = 0;
        // Circle through the number of pixels found for each color and pick the most common ones.
        for (int[] rank : ranks) {
            // If the color represents at least 40% of the image, record it.
            if(rank[1]/nrColored>=0.4) {
                ctr++;
                temp.add(rank[0]);
            }
            if( !(rank[0] == CLASSIFIED_BLACK || rank[0]==CLASSIFIED_GREY)) {
                colorNr+=rank[1];
            } else {
                blackAndGrey+=rank[1];
            }
        }
        // If no color is dominant, the picture is either grey or mixed.
        if(ctr==0) {
            // Example: 600 black and grey pixels against 400 coloured ones gives 1.5, so the
            // result is grey. If every classified pixel was black or grey, x/0f is infinity and
            // the result is grey. If none was classified, 0/0f is NaN and the result is mixed.
            if((float)blackAndGrey/colorNr>1.2) {
                ctr++;
                temp.add(CLASSIFIED_GREY);
            } else {
                ctr++;
                temp.add(CLASSIFIED_MIXED);
            }
        } else if(ctr==2) {
            // Rows are sorted highest first, so the two recorded classes are rows 0 and 1.
            // Example: 55% and 42% differ by 0.13 and only the first is kept, while 45% and 40%
            // are both returned.
            float firstP = (float)ranks[0][1]/nrColored;
            float secondP = (float)ranks[1][1]/nrColored;
            if(Math.abs(firstP-secondP)>0.1) {
                // Keep only the most common color when the two differ by more than 10%.
                ctr=1;
                temp.clear();
                temp.add(ranks[0][0]);
            }
        }
        // The result always holds one or two classes, never none.
        ret = new int[ctr];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = temp.get(i).intValue();
        }
        return ret;
    }

    /**
     * Classifies a single pixel into a colour or -1 if nothing is detected.
     * @param c the color int of the pixel.
     * @return a colour int or -1.
     */
    public static int classify(int c) {
        int ret = -1;
        // 153 of 255 is 60% opacity.
        if (Color.alpha(c) < 153) {
            // Too transparent.
            return ret;
        }
        float[] hsvcolor = new float[3];
        Color.colorToHSV(c, hsvcolor);
        float hue = hsvcolor[HUE];
        float val = hsvcolor[VALUE]; // 0 - very dark, 1 - very bright
        // Darkness is tested before saturation, so a dark but saturated pixel still counts as
        // black.
        if (val <= 0.24) {
            // Black
            return CLASSIFIED_BLACK;
        }
        float sat = hsvcolor[SATURATION]; // 0 - greyscale, 1 very colorful
        // For low saturation, pixels with value below 0.7 are grey. Brighter ones return -1 and
        // are not counted at all.
        if (sat < 0.15) {
            // It's grey
            if (val < 0.7) {
                // Between black and grey
                return CLASSIFIED_GREY;
            }
            // Too white (not enough color)
            return -1;
        }
        // Hue runs from 0 up to but not including 360, so red covers both ends of the scale. Only
        // hues above 340 reach the inner test.
        if (hue <= 10 || hue > 340) {
            // Try to identify a red lead
            if (hue > 10 && hue <= 355) {
                float gHue = hue - 340;
                // Find the y coordinate of the given x position of the slope, a saturation in percent.
                // y = 1.4*(x-340) + 65
                double sY = gHue * 1.4 + 65;
                if (sat * 100 <= sY) {
                    // Counts as purple
                    return CLASSIFIED_PURPLE;
                }
            }
            // Red
            return CLASSIFIED_RED;
        } else if (hue <= 50) {
            // Orange
            return CLASSIFIED_ORANGE;
        } else if (hue <= 70) {
            // Yellow
            return CLASSIFIED_YELLOW;
        } else if (hue <= 155) {
            // Green
            return CLASSIFIED_GREEN;
        } else if (hue <= 190) {
            // Teal
            return CLASSIFIED_TEAL;
        } else if (hue <= 265) {
            // Blue
            return CLASSIFIED_BLUE;
        } else if (hue <= 340) {
            // Purple
            return CLASSIFIED_PURPLE;
        }
        return ret;
    }

    /**
     * Converts a drawable into a bitmap.
     * @param drawable the drawable to convert.
     * @return a bitmap of the drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned without drawing anything.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
            // size. Clamping to 1 keeps createBitmap from getting a zero or negative size.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Without bounds the drawable keeps its old ones, empty by default, and would paint
            // nothing into the bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
