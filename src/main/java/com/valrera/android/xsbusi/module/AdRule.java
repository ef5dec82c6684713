/*
 * Plain holder of two int arrays, filled by Gson from the init config's forceCfgs list.
 */
package com.valrera.android.xsbusi.module;

/**
 * Forced-video rule for levels times[0]..times[1] (-1: no bound); rate holds the level gaps
 * between forced videos, used in turn.
 */
public class AdRule {
    public int[] times;
    public int[] rate;
}
