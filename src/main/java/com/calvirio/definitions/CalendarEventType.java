/*
 * Holds one of three event-type strings in a final field, restricted at build time by the
 * annotation below.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CalendarEventType {
    public static final String EDUCATION = "EventType_Education";
    public static final String SURVEY = "EventType_Survey";
    public static final String EXERCISES = "EventType_Exercises";

    /**
     * The check is lint-only; the stored value is never validated at run time.
     */
    @StringDef({EDUCATION, SURVEY, EXERCISES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CalendarEventTypeDef {
    }

    public final String type;

    public CalendarEventType(@CalendarEventTypeDef String type) {
        this.type = type;
    }
}
