// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Answers from FitStepStore. */
public class HistoryClient {
    HistoryClient() {}

    /**
     * A bucketed request gives one bucket per bucket length from the start of the range (the last
     * one cut at its end), each with one data point holding the steps in it. An unbucketed request
     * gives one data set with the stored entries that touch the range.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        DataType type = request.getDataSource().getDataType();
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        List<DataSet> dataSets = new ArrayList<>();
        if (length > 0) {
            for (long from = start; from < end; from += length) {
                long to = Math.min(from + length, end);
                DataPoint point = new DataPoint(type, from, to, FitStepStore.sum(from, to));
                buckets.add(new Bucket(from, Collections.singletonList(new DataSet(Collections.singletonList(point)))));
            }
        } else {
            List<DataPoint> points = new ArrayList<>();
            for (long[] e : FitStepStore.entries(start, end)) points.add(new DataPoint(type, e[0], e[1], (int) e[2]));
            dataSets.add(new DataSet(points));
        }
        return Tasks.forResult(new DataReadResponse(buckets, dataSets));
    }

    /** The steps of today, from local midnight to the next midnight, as one data point. */
    public Task<DataSet> readDailyTotal(DataType dataType) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        long end = day.getTimeInMillis();
        DataPoint point = new DataPoint(dataType, start, end, FitStepStore.sum(start, end));
        return Tasks.forResult(new DataSet(Collections.singletonList(point)));
    }
}
