/*
 * Carries an ad request's id, source and type plus the cdIgnor and redPacket flags; of these, only
 * type can be read back through this class, while the other four have setters alone.
 */
package com.valrera.android.sdk.bean;

/**
 * What the ad SDK is asked to show.
 */
public class AdData {
    private String id;
    private String source;
    private String type;
    private boolean cdIgnor;
    private boolean redPacket;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCdIgnor(boolean cdIgnor) {
        this.cdIgnor = cdIgnor;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }
}
