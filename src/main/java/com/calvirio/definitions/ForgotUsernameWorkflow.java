/*
 * Immutable holder for a workflow status; the annotation lists one constant, so lint accepts only
 * that string, though nothing checks it at run time.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ForgotUsernameWorkflow {

    public static final String FORGOT = "ForgotUsernameWorkflow";
    @StringDef({FORGOT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ForgotUsernameWorkflowDef {

    }

    public final String status;

    public ForgotUsernameWorkflow(@ForgotUsernameWorkflowDef String status) {
        this.status = status;
    }
}
