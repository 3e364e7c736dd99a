// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import java.util.List;

public final class DataReadResponse {
    private final List<Bucket> buckets;
    private final List<DataSet> dataSets;

    public DataReadResponse(List<Bucket> buckets, List<DataSet> dataSets) {
        this.buckets = buckets;
        this.dataSets = dataSets;
    }

    public List<Bucket> getBuckets() { return buckets; }

    public List<DataSet> getDataSets() { return dataSets; }
}
