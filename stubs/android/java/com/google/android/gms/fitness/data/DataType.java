// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("step_count.delta");
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("step_count.cumulative");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Both step types have the one field steps. */
    public List<Field> getFields() { return Collections.singletonList(Field.FIELD_STEPS); }
}
