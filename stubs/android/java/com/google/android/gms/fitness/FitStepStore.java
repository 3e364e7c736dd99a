// Stand-in for Google Fit, which can't be had here (it is the phone's sensor history behind a
// sign-in service). Written for this project; holds only what the app calls. Step data comes
// from FitStepStore, which a run or test fills.
package com.google.android.gms.fitness;

import java.util.ArrayList;
import java.util.List;

/**
 * The step history the stand-in answers from. A run or test puts step counts here; a count over a
 * time range is shared out among reading ranges in proportion to their overlap.
 */
public final class FitStepStore {
    private static final List<long[]> ENTRIES = new ArrayList<>();

    private FitStepStore() {}

    /** Records steps taken over [startMillis, endMillis). */
    public static void put(long startMillis, long endMillis, int steps) {
        synchronized (ENTRIES) {
            ENTRIES.add(new long[] {startMillis, endMillis, steps});
        }
    }

    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    /** Steps within [start, end). */
    static int sum(long start, long end) {
        long total = 0;
        for (long[] e : entries(start, end)) {
            if (e[1] <= e[0]) {
                total += e[2];
            } else {
                long overlap = Math.min(e[1], end) - Math.max(e[0], start);
                total += e[2] * overlap / (e[1] - e[0]);
            }
        }
        return (int) total;
    }

    /** The entries that touch [start, end); an entry with no length counts where it starts. */
    static List<long[]> entries(long start, long end) {
        List<long[]> found = new ArrayList<>();
        synchronized (ENTRIES) {
            for (long[] e : ENTRIES) {
                boolean inside = e[1] <= e[0] ? e[0] >= start && e[0] < end : e[0] < end && e[1] > start;
                if (inside) found.add(e);
            }
        }
        return found;
    }
}
