/*
 * Holds a fixed list of thirteen color sets, each a group of Android color resource IDs. The list
 * is built once in a static block and looked up either by position or by an object's hash, so
 * equal hash codes always yield the same set.
 */
package com.melsalix.makemoney.misc;

import com.melsalix.makemoney.R;

import java.util.ArrayList;
import java.util.Random;

public class ColorPalette {
    private static ArrayList<ColorPalette> PALETTES = new ArrayList<>();
    static final Random RANDOM = new Random();
    static{
        // Arguments run primary, dark, text, accent, so every entry uses white for text and
        // repeats its 500 shade as both primary and accent.
        PALETTES.add(new ColorPalette(R.color.red_700, R.color.red_500, R.color.white, R.color.red_500));
        PALETTES.add(new ColorPalette(R.color.cyan_700, R.color.cyan_500, R.color.white, R.color.cyan_500));
        PALETTES.add(new ColorPalette(R.color.indigo_700, R.color.indigo_500, R.color.white, R.color.indigo_500));
        PALETTES.add(new ColorPalette(R.color.orange_700, R.color.orange_500, R.color.white, R.color.orange_500));
        PALETTES.add(new ColorPalette(R.color.green_700, R.color.green_500, R.color.white, R.color.green_500));
        PALETTES.add(new ColorPalette(R.color.purple_700, R.color.purple_500, R.color.white, R.color.purple_500));
        PALETTES.add(new ColorPalette(R.color.deep_orange_700, R.color.deep_orange_500, R.color.white, R.color.deep_orange_500));
        PALETTES.add(new ColorPalette(R.color.teal_700, R.color.teal_500, R.color.white, R.color.teal_500));
        PALETTES.add(new ColorPalette(R.color.pink_700, R.color.pink_500, R.color.white, R.color.pink_500));
        PALETTES.add(new ColorPalette(R.color.brown_700, R.color.brown_500, R.color.white, R.color.brown_500));
        PALETTES.add(new ColorPalette(R.color.blue_grey_700, R.color.blue_grey_500, R.color.white, R.color.blue_grey_500));
        PALETTES.add(new ColorPalette(R.color.deep_purple_700, R.color.deep_purple_500, R.color.white, R.color.deep_purple_500));
        PALETTES.add(new ColorPalette(R.color.grey_700, R.color.grey_500, R.color.white, R.color.grey_500));
    }

    public final int primaryColor;
    public final int darkColor;
    public final int accentColor;
    public final int textColor;

    /**
     * The fields hold color resource IDs, not resolved color values, so callers still resolve them
     * through Resources.
     */
    private ColorPalette(int colorPrimary, int colorPrimaryDark, int colorText, int colorAccent) {
        this.primaryColor = colorPrimary;
        this.darkColor = colorPrimaryDark;
        this.accentColor = colorAccent;
        this.textColor = colorText;
    }

    /**
     * Valid indexes are 0 to 12; anything else throws IndexOutOfBoundsException from the list.
     */
    public static ColorPalette byIndex(int index){
        return PALETTES.get(index);
    }

    public static ColorPalette byHash(Object v){
        // The hash is brought into range by taking it modulo the list size; for example, a hash
        // code of 27 gives 27 % 13 = 1, the cyan set.
        return PALETTES.get(Math.abs(v.hashCode()) % PALETTES.size());
    }

}
