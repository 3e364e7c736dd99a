/*
 * Immutable holder for a workflow status; its annotation permits one constant, so lint accepts
 * only that string, while run time stores whatever is passed.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegistrationWorkflow {

    public static final String REGISTER = "RegistrationWorkflow";
    @StringDef({REGISTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegistrationWorkflowDef {

    }

    public final String status;

    public RegistrationWorkflow(@RegistrationWorkflowDef String status) {
        this.status = status;
    }
}
