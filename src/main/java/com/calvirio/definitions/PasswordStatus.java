/*
 * Holds one of three password states in a final field; the annotation lets lint reject other
 * strings at the constructor call site.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PasswordStatus {

    public static final String VALID = "Valid";
    public static final String CHANGE = "Password change required";
    public static final String EXPIRED = "Password expired";

    /**
     * Source retention makes this a lint-only check with no trace at run time.
     */
    @StringDef({VALID, CHANGE, EXPIRED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PasswordStatusDef {
    }

    public final String status;

    public PasswordStatus(@PasswordStatusDef String status) {
        this.status = status;
    }
}
