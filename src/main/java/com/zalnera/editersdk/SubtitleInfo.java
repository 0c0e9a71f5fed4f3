/*
 * Serializable record of one subtitle overlay: text, color, center position, optional nine
 * transform values, a background resource, an image URL and a start and end time. Identity rests
 * solely on identifier, which the no-arg constructor builds from the clock and a random int. The
 * copy constructor keeps that identifier, so a copy equals its source and has the same hash.
 */
package com.zalnera.editersdk;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Random;

public class SubtitleInfo implements Serializable {
    public SubtitleInfo() {
        // Concatenates the millisecond clock with a random int; for example a clock of 5000 and a
        // random value of -42 give "5000-42".
        identifier = new StringBuffer().append(System.currentTimeMillis()).append(new Random().nextInt()).toString();
        textColor = Color.WHITE;
        createTimeMilliSeconds = System.currentTimeMillis();
    }

    public String     identifier               = "";
    public String     imgUrl                   = "";
    public int        backgroundResourceId;
    public long       startTimeMilliSeconds    = -1;
    public long       endTimeMilliSeconds      = -1;
    public long       createTimeMilliSeconds;

    public float[]    matrixValues;

    public String     text;
    public int        textColor;
    public float      centerX, centerY;

    public SubtitleInfo(SubtitleInfo model) {
        this.identifier = model.identifier;
        this.backgroundResourceId = model.backgroundResourceId;
        this.startTimeMilliSeconds = model.startTimeMilliSeconds;
        this.endTimeMilliSeconds = model.endTimeMilliSeconds;
        this.createTimeMilliSeconds = model.createTimeMilliSeconds;
        // Allocates a fresh array so the copy's transform can change without touching the source;
        // a source shorter than nine leaves the remaining entries at zero.
        if (model.matrixValues != null) {
            this.matrixValues = new float[9];
            System.arraycopy(model.matrixValues, 0, matrixValues, 0, model.matrixValues.length);
        }
        this.text = model.text;
        this.textColor = model.textColor;
        this.centerX = model.centerX;
        this.centerY = model.centerY;
        this.imgUrl = model.imgUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof SubtitleInfo))
            return false;
        SubtitleInfo model = (SubtitleInfo) o;
        // Only identifiers are compared, ignoring case; text, times and position play no part.
        return this.identifier.equalsIgnoreCase(model.identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the time range, for example "start: 1000 end: 3000".
        return "start: " + startTimeMilliSeconds + " end: " + endTimeMilliSeconds;
    }
}
