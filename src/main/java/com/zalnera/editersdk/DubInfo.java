package com.zalnera.editersdk;

import java.io.Serializable;
import java.util.Random;

/**
 * One recorded dub. Positions are ms on the video timeline, volume is a percentage.
 */
public class DubInfo implements Serializable {
    public String id;
    public long   startPosition;
    public long   endPosition;
    public int    volume = 100;
    public String path;

    public DubInfo() {
        // Made like SubtitleInfo's identifier.
        id = new StringBuffer().append(System.currentTimeMillis()).append(new Random().nextInt()).toString();
    }

    /**
     * Equality looks only at id, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof DubInfo))
            return false;
        return this.id.equalsIgnoreCase(((DubInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id.toLowerCase().hashCode();
    }
}
