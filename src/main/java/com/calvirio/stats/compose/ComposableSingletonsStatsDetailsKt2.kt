/*
 * Calls StatsDetails titled from the stats_rom_piq string resource, with no subtitle and the
 * ComposableSingletonsStatsDetailsKt5 plot, the same call ComposableSingletonsStatsDetailsKt11
 * builds.
 */
package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvirio.R

internal object ComposableSingletonsStatsDetailsKt2 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatsDetails(
            title = stringResource(R.string.stats_rom_piq),
            subTitle = null,
            graphContent = ComposableSingletonsStatsDetailsKt5
        )
    }
}
