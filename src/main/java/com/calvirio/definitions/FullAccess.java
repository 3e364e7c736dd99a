/*
 * Wraps a status string whose only lint-permitted value is the single constant below; the field is
 * set once in the constructor and never changes.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FullAccess {

    public static final String FULL_ACCESS = "FullAccess";
    @StringDef({FULL_ACCESS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FullAccessDef {

    }

    public final String status;

    public FullAccess(@FullAccessDef String status) {
        this.status = status;
    }
}
