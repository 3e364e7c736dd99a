// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int value;

    Value(int value) {
        this.value = value;
    }

    public int asInt() { return value; }
}
