/*
 * Calls StatsDetails with a title from the stats_steps string resource, no subtitle, and the
 * ComposableSingletonsStatsDetailsKt3 bar graph as its graph content.
 */
package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvirio.R

internal object ComposableSingletonsStatsDetailsKt13 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatsDetails(
            title = stringResource(R.string.stats_steps),
            subTitle = null,
            graphContent = ComposableSingletonsStatsDetailsKt3
        )
    }
}
