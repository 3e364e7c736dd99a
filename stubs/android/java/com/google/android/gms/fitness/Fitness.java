// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {}

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return new RecordingClient();
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient();
    }
}
