/*
 * Wraps a routine unit, either MINUTES or REPS, in a final field; the annotation restricts
 * constructor arguments to these two strings at lint time only.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RoutineUnit {
    public static final String MINUTES = "Minutes";
    public static final String REPS = "Reps";

    @StringDef({MINUTES, REPS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RoutineUnitRef {
    }

    public final String unit;

    public RoutineUnit(@RoutineUnitRef String unit) {
        this.unit = unit;
    }
}
