/*
 * Calls StatsDetails with a title read from the stats_rom_piq string resource, no subtitle, and
 * the ComposableSingletonsStatsDetailsKt5 plot as its graph content.
 */
package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvirio.R

internal object ComposableSingletonsStatsDetailsKt11 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatsDetails(
            title = stringResource(R.string.stats_rom_piq),
            subTitle = null,
            graphContent = ComposableSingletonsStatsDetailsKt5
        )
    }
}
