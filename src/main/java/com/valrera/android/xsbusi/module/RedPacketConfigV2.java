package com.valrera.android.xsbusi.module;

/**
 * Config of the red-packet service; each packet's config is fetched on its own.
 */
public class RedPacketConfigV2 {
}
