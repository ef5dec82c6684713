/*
 * Plain mutable holder of one packet's settings; every field except configId starts at its Java
 * default.
 */
package com.valrera.android.xsbusi.module;

import java.util.UUID;

/**
 * One red packet that can be claimed, known by its unique configId.
 */
public class RedPacketRewardConfig {
    /**
     * A fresh random UUID per instance, so each new config gets its own id unless the field is
     * overwritten.
     */
    public String configId = UUID.randomUUID().toString();
    public int source;
    public int realSource;
    public int type;
    public int times;
    public int index;
    public String value;
    public String videoValue;
    public boolean hasExtraRewardv2;
    public boolean isFullVideo;
    public boolean showRedUI;
}
