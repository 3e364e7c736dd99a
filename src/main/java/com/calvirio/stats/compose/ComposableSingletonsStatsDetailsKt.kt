/*
 * Holds prebuilt composable lambdas that render StatsDetails with different argument sets.
 * Odd-numbered entries are graph-content slots that take a BoxScope, and each even-numbered entry
 * calls StatsDetails with the slot declared just before it as graphContent. Because these are vals
 * in an object, each lambda is created once and the same instance is reused whenever it is
 * composed. The variants cover a resource versus literal title, a null versus present subtitle, an
 * omitted versus explicit onBack, and a real BarGraph versus placeholder text.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.calvirio.stats.compose.graph.BarGraph
import com.calvirio.stats.compose.graph.DateRange
import androidx.compose.ui.res.stringResource
import com.calvirio.R

// Shared composable lambda instances for the StatsDetails previews.
internal object ComposableSingletonsStatsDetailsKt {
  /**
   * Fixed-text slot for lambda_2; the BoxScope receiver is not used.
   */
  internal val lambda_1: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985532889, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  internal val lambda_2: @Composable () -> Unit =
      composableLambdaInstance(-985532846, false) @Composable {
        // stringResource resolves only inside a composition with Android resources, so this
        // variant shows the localized title; onBack is omitted and falls to StatsDetails' default.
        StatsDetails(
            title = stringResource(R.string.stats_steps),
            subTitle = "test subtitle",
            graphContent = lambda_1,
        )
      } as @Composable () -> Unit

  /**
   * The seven x labels line up with the seven statValues. Against clampedRange 400..8000, the
   * values 0 and 399 fall below the lower bound and 8001 above the upper bound, so three of the
   * seven bars exercise out-of-range input. The preSurgeryAverage of 5000 lies inside the range,
   * and the pre-surgery line is turned on.
   */
  internal val lambda_3: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985532355, false) @Composable { _: BoxScope ->
        BarGraph(
            yAxis = sequenceOf(1f, 2f, 4f, 6f, 8f).map { it to "k" },
            yScale = 1000f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 400f..8000f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 5000f,
            statValues = listOf(0f, 399f, 8001f, 1500f, 2000f, 5500f, 7500f),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = {},
        )
      } as @Composable (BoxScope) -> Unit

  internal val lambda_4: @Composable () -> Unit =
      composableLambdaInstance(-985532299, false) @Composable {
        // This is the only variant that pairs the BarGraph slot with a null subtitle, and onBack
        // is left at its default.
        StatsDetails(
            title = stringResource(R.string.stats_steps),
            subTitle = null,
            graphContent = lambda_3,
        )
      } as @Composable () -> Unit

  internal val lambda_5: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985531687, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  internal val lambda_6: @Composable () -> Unit =
      composableLambdaInstance(-985531885, false) @Composable {
        // Literal title with a null subtitle and an explicit onBack; lambda_10 repeats this same
        // argument set.
        StatsDetails(
            title = "title",
            subTitle = null,
            onBack = {},
            graphContent = lambda_5,
        )
      } as @Composable () -> Unit

  internal val lambda_7: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985531248, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  internal val lambda_8: @Composable () -> Unit =
      composableLambdaInstance(-985531192, false) @Composable {
        // Literal title with both a subtitle and an explicit onBack; lambda_12 repeats this same
        // argument set.
        StatsDetails(
            title = "title",
            subTitle = "test subtitle",
            onBack = {},
            graphContent = lambda_7,
        )
      } as @Composable () -> Unit

  internal val lambda_9: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985538218, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  /**
   * onBack is passed explicitly as a no-op, together with a null subtitle.
   */
  internal val lambda_10: @Composable () -> Unit =
      composableLambdaInstance(-985530744, false) @Composable {
        StatsDetails(
            title = "title",
            subTitle = null,
            onBack = {},
            graphContent = lambda_9,
        )
      } as @Composable () -> Unit

  internal val lambda_11: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985537773, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  internal val lambda_12: @Composable () -> Unit =
      composableLambdaInstance(-985537717, false) @Composable {
        StatsDetails(
            title = "title",
            subTitle = "test subtitle",
            onBack = {},
            graphContent = lambda_11,
        )
      } as @Composable () -> Unit

  internal val lambda_13: @Composable (BoxScope) -> Unit =
      composableLambdaInstance(-985537070, false) @Composable { it: BoxScope ->
        Text(text = "test details")
      } as @Composable (BoxScope) -> Unit

  internal val lambda_14: @Composable () -> Unit =
      composableLambdaInstance(-985537276, false) @Composable {
        // Resource title combined with a null subtitle and an explicit onBack, a pairing no other
        // variant uses.
        StatsDetails(
            title = stringResource(R.string.stats_steps),
            subTitle = null,
            onBack = {},
            graphContent = lambda_13,
        )
      } as @Composable () -> Unit
}
