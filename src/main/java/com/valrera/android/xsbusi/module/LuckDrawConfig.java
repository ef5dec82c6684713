package com.valrera.android.xsbusi.module;

/**
 * Config of the lucky-draw service; its prices come from the init config's rules.
 */
public class LuckDrawConfig {
}
