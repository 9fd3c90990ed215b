/*
 * Carries one result as four final fields that the constructor sets once and that callers read
 * either directly or through the matching getters. Nothing is checked, so any field may be null.
 */
package org.raltano.nglite.func;

import android.graphics.RectF;

/**
 * One result of a classifier or detector: a label with its confidence, and for a detection the
 * box in input pixels (null for a classification).
 */
public class Recognition {

    public final String id;
    public final String title;
    public final Float confidence;
    /**
     * The RectF is stored as given, not copied, so a caller that later changes that RectF also
     * changes this result.
     */
    public final RectF location;

    public Recognition(String id, String title, Float confidence, RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Float getConfidence() {
        return confidence;
    }

    public RectF getLocation() {
        return location;
    }
}
