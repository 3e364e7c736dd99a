package com.calvirio.stats.compose

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the StatsList previews.
internal object ComposableSingletonsStatsListKt {
  internal val lambda_1: @Composable () -> Unit =
      composableLambdaInstance(-985532706, false) @Composable {
        LazyColumn {
          // Steps arrive as a string that is already formatted with a thousands separator. Stats
          // data is null to cover the no-data case.
          wearableStatsList(steps = "6,394", statsData = null, navigationTrigger = {})
        }
      } as @Composable () -> Unit

  internal val lambda_2: @Composable () -> Unit =
      composableLambdaInstance(-985531969, false) @Composable {
        LazyColumn {
          // Covers personaIQStatsList with its first argument null.
          personaIQStatsList(null, navigationTrigger = {})
        }
      } as @Composable () -> Unit

  internal val lambda_3: @Composable () -> Unit =
      composableLambdaInstance(-985537525, false) @Composable {
        // The whole list, built from fakeStatsResponse with no-op sheet callbacks.
        StatsList(
            steps = "9,500",
            statsData = fakeStatsResponse(),
            onTabChanged = {},
            navigationTrigger = {},
        )
      } as @Composable () -> Unit
}
