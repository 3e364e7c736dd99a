/*
 * Calls StatsDetails titled from the stats_steps string resource, with no subtitle and the
 * ComposableSingletonsStatsDetailsKt12 bar graph as its graph content.
 */
package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvirio.R

internal object ComposableSingletonsStatsDetailsKt4 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatsDetails(
            title = stringResource(R.string.stats_steps),
            subTitle = null,
            graphContent = ComposableSingletonsStatsDetailsKt12
        )
    }
}
