/*
 * Immutable holder for a workflow status whose annotation lists a single constant, so lint accepts
 * only that string as the constructor argument.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ForgotPasswordWorkflow {

    public static final String FORGOT = "ForgotPasswordWorkflow";
    @StringDef({FORGOT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ForgotPasswordWorkflowDef {

    }

    public final String status;

    public ForgotPasswordWorkflow(@ForgotPasswordWorkflowDef String status) {
        this.status = status;
    }
}
