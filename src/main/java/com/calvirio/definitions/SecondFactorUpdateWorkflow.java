/*
 * Immutable holder for a workflow status whose single constant is named REGISTER; the annotation
 * allows only it, checked by lint at build time rather than at run time.
 */
package com.calvirio.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SecondFactorUpdateWorkflow {

    public static final String REGISTER = "SecondFactorUpdateWorkflow";
    @StringDef({REGISTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SecondFactorUpdateWorkflowDef {

    }

    public final String status;

    public SecondFactorUpdateWorkflow(@SecondFactorUpdateWorkflowDef String status) {
        this.status = status;
    }
}
