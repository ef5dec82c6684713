/*
 * Plain holder, filled by Gson from the init config's luckyDrawRules.
 */
package com.valrera.android.xsbusi.module;

/**
 * Draws times[0]..times[1] (inclusive, -1 for no upper bound) cost startScore each.
 */
public class LuckyDrawRules {
    public int[] times;
    public int startScore;
}
