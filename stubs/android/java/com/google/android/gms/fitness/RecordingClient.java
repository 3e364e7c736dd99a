// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
    RecordingClient() {}

    /** Always succeeds: the stand-in records nothing itself. */
    public Task<Void> subscribe(DataType dataType) {
        return Tasks.forResult(null);
    }
}
