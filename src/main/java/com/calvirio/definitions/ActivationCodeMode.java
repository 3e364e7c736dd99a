/*
 * Wraps one of five fixed mode strings in an immutable holder, with a source-only annotation that
 * lets Android lint flag any other string passed to the constructor.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ActivationCodeMode {

    /**
     * This string defines that we have entered the forgot-password-activation-code-mode.
     */
    public static final String FORGOT_PASSWORD = "forgot_password";

    public static final String FORGOT_USERNAME = "forgot_username";

    public static final String REGISTRATION = "registration";

    public static final String DEVICE_OR_IP = "device_or_ip";

    public static final String UNKNOWN = "unknown";

    /**
     * Source retention means the check exists only at build time; at run time any string, even
     * null, is stored unchanged.
     */
    @StringDef({FORGOT_PASSWORD, FORGOT_USERNAME, REGISTRATION, DEVICE_OR_IP, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActivationCodeModeDef {
    }

    public final String mode;

    public ActivationCodeMode(@ActivationCodeModeDef String mode) {
        this.mode = mode;
    }
}
