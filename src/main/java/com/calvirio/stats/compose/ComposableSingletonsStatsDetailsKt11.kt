package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvirio.R

internal object ComposableSingletonsStatsDetailsKt11 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The summary content is null; the title and image slot are all that is given.
        StatsDetails(
            statType = stringResource(R.string.stats_rom_piq),
            summaryContent = null,
            imageContent = lambda5
        )
    }
}
