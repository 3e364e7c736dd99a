/*
 * Holds either the registered or the unregistered status string in a final field, with lint-only
 * checking of the constructor argument through the annotation below.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegistrationStatus {

    public static final String REGISTERED = "Registered";
    public static final String UNREGISTERED = "Unregistered";
    @StringDef({REGISTERED, UNREGISTERED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegistrationStatusDef {

    }

    public final String status;

    public RegistrationStatus(@RegistrationStatusDef String status) {
        this.status = status;
    }
}
