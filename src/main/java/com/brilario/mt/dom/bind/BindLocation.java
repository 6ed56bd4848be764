/*
 * Holds one location fix for XML as a Location element with five attributes and no children; the
 * class only stores what its setters receive.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Where the document was made: the fix's coordinates, accuracy in metres, provider name and time
 * in milliseconds since the epoch.
 */
@XStreamAlias(value = "Location")
public class BindLocation {
    /**
     * The three Float values are boxed, so a missing fix can stay null, and the attribute is then
     * left out.
     */
    @XStreamAsAttribute
    private Float longitude;
    @XStreamAsAttribute
    private Float latitude;
    @XStreamAsAttribute
    private Float accuracy;
    @XStreamAsAttribute
    private String provider;
    /**
     * A primitive long is never null, so time is always written, and a fix that was never set is
     * written as 0.
     */
    @XStreamAsAttribute
    private long time;

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
