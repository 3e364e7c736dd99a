/*
 * Builds the statistics screen as Compose lazy lists of StatsCard items fed by a
 * StatisticDetailResponse. StatsList counts the distinct collection sources in the response; with
 * two or more it shows a tab row and picks personaIQStatsList or wearableStatsList by the selected
 * tab, otherwise it shows only the wearable list. Each card reads its figures from the response,
 * formats them through a YAxisDetails, and on click hands a DialogFragment to the caller's
 * navigationTrigger, so the caller decides how to show it. fakeStatsResponse and the preview
 * composables feed sample data into the same list builders.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.fragment.app.DialogFragment

import com.calvirio.R
import com.calvirio.network.stats.CollectionSource
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.Detail
import com.calvirio.network.stats.PeriodType
import com.calvirio.network.stats.StatTrend
import com.calvirio.network.stats.StatisticDetailResponse
import com.calvirio.stats.GraphDetails
import com.calvirio.stats.StatGraphDetailFragment
import com.calvirio.stats.StepsStatsDetailFragment
import com.calvirio.utils.DateHelper
import com.calvirio.utils.locale.LocaleContext

import java.util.Locale

/**
 * Adds six cards, one per DataType. Every card uses the same LocaleContext and fragment factory;
 * only the knee range of motion and walking speed cards pass PLOT, the rest keep the default BAR
 * graph.
 */
@Suppress("LongMethod")
fun LazyListScope.personaIQStatsList(
    statsData: StatisticDetailResponse?,
    navigationTrigger: (DialogFragment) -> Unit
) {
    // Built from the default FORMAT locale, not the display locale, so number formatting follows
    // the user's format settings. It is the receiver for every card and for the locale-dependent
    // axis details below.
    val context = LocaleContext(Locale.getDefault(Locale.Category.FORMAT))
    // Shared factory: every card's click wraps its GraphDetails in a StatGraphDetailFragment
    // before navigationTrigger gets it.
    val fragmentFactory: (GraphDetails) -> DialogFragment =
        { StatGraphDetailFragment.createStatGraphFragment(it) }

    item {
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.MAX_STEPS,
            sectionTitle = R.string.stats_steps,
            imageIcon = R.drawable.ic_icon_stats_steps,
            yAxisDetails = PIQStatsDetails.steps,
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory
        )
    }

    item {
        // Distance, walking speed and stride length axis details are read as extensions on
        // LocaleContext inside PIQStatsDetails, so they need the context; steps, knee ROM and
        // cadence do not.
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.AVG_DISTANCE,
            sectionTitle = R.string.stats_distance_piq,
            imageIcon = R.drawable.ic_icon_stats_distance,
            yAxisDetails = with(PIQStatsDetails) { context.distance },
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory,
        )
    }

    item {
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.AVG_KNEE_ROM,
            sectionTitle = R.string.stats_rom_piq,
            imageIcon = R.drawable.ic_icon_stats_knee_range_of_motion,
            yAxisDetails = PIQStatsDetails.kneeRom,
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory,
            graphType = GraphDetails.Type.PLOT
        )
    }

    item {
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.AVG_WALKING_SPEED,
            sectionTitle = R.string.stats_walking_speed_piq,
            imageIcon = R.drawable.ic_icon_stats_walking_speed,
            yAxisDetails = with(PIQStatsDetails) { context.walkingSpeed },
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory,
            graphType = GraphDetails.Type.PLOT
        )
    }

    item {
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.AVG_STRIDE_LENGTH,
            sectionTitle = R.string.stats_stride_length_piq,
            imageIcon = R.drawable.ic_icon_stats_stride_length,
            yAxisDetails = with(PIQStatsDetails) { context.strideLength },
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory,
        )
    }

    item {
        context.PersonaIQCard(
            statsData = statsData,
            dataType = DataType.AVG_CADENCE,
            sectionTitle = R.string.stats_cadence_piq,
            imageIcon = R.drawable.ic_icon_stats_cadence,
            yAxisDetails = PIQStatsDetails.cadence,
            navigationTrigger = navigationTrigger,
            fragmentFactory = fragmentFactory,
        )
    }
}

/**
 * Renders one summary card for a single DataType. The click handler captures the same YAxisDetails
 * used for the card text, so the detail graph gets the same unit, step size and range.
 */
@Composable
fun LocaleContext.PersonaIQCard(
    statsData: StatisticDetailResponse?,
    dataType: DataType,
    sectionTitle: Int,
    imageIcon: Int,
    yAxisDetails: YAxisDetails,
    navigationTrigger: (DialogFragment) -> Unit,
    fragmentFactory: (GraphDetails) -> DialogFragment,
    graphType: GraphDetails.Type = GraphDetails.Type.BAR,
) {
    val sectionName = stringResource(id = sectionTitle)
    // A null label means the axis has no unit to show. For example, a section "Speed" with label
    // "m/s" gives the title "Speed (m/s)", while a null label leaves just "Speed".
    val subTitle = yAxisDetails.formatLabel(this)
    val title = if (subTitle == null) sectionName else "$sectionName ($subTitle)"

    // Only the LAST_UPDATE detail feeds the headline value and date; the other periods reach the
    // card only through the summary.
    val graphDetails = statsData?.detailForPeriod(PeriodType.LAST_UPDATE, dataType)

    // Falls back to the no-data string when the response, the detail, its value or the formatted
    // result is null.
    val valueText = graphDetails?.dataValue?.let { value ->
        yAxisDetails.formatValue(value)?.formattedValue
    }.orNoData()

    // An empty string is used when there is no created date or when it fails to parse.
    val dateText: String = graphDetails?.createdDate?.getShortDay() ?: ""

    // Called even when statsData is null, since toPersonaIQSummary is an extension on the nullable
    // response.
    val summary = statsData.toPersonaIQSummary(dataType, yAxisDetails.formatValue)

    StatsCard(
        title,
        imageIcon,
        valueText,
        dateText,
        summary,
        navigationClick = {
            navigationTrigger(
                fragmentFactory(
                    GraphDetails(
                        type = graphType,
                        title = sectionName,
                        subTitle =  subTitle,
                        dataType = dataType,
                        yAxisValues = yAxisDetails.values,
                        yAxisUnit = yAxisDetails.suffix,
                        yScale = yAxisDetails.stepSize,
                        yStart = yAxisDetails.range.start.toFloat(),
                        yEnd = yAxisDetails.range.endInclusive.toFloat()
                    )
                )
            )
        }
    )
}

/**
 * Returns null instead of throwing when the string is not in the machine date format, because
 * parseMachineFormat's nullable result stops the let.
 */
fun String.getShortDay(): String? {
    val date = DateHelper.parseMachineFormat(this)
    return date?.let { DateHelper.getShortDate(it) }
}

/**
 * Must be composable because stringResource reads resources from the composition.
 */
@Composable
fun String?.orNoData(): String = this ?: stringResource(id = R.string.no_data)

/**
 * Adds a single steps card. The steps string is shown as given, and its click opens
 * StepsStatsDetailFragment directly instead of going through a graph fragment factory.
 */
@Suppress("LongParameterList")
fun LazyListScope.wearableStatsList(
    steps: String?,
    statsData: StatisticDetailResponse?,
    navigationTrigger: (DialogFragment) -> Unit
) {
    item {
        StatsCard(
            sectionTitle = stringResource(id = R.string.stats_steps),
            imageIcon = R.drawable.ic_icon_stats_steps,
            value = steps.orNoData(),
            description = stringResource(id = R.string.stats_steps_today),
            statSummary = statsData.toWearableSummary(DataType.STEPS),
            navigationClick = {
                navigationTrigger(StepsStatsDetailFragment())
            }
        )
    }
}

@Composable
fun StatsList(
    steps: String?,
    statsData: StatisticDetailResponse?,
    onTabChanged: (CollectionSource) -> Unit,
    navigationTrigger: (DialogFragment) -> Unit
) {
    Column(
        modifier = Modifier.background(colorResource(id = R.color.grey1)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Counts details per non-null collectionSource. For example, sources A, A, B give {A=2,
        // B=1}, whose size 2 turns tabs on. A null response gives null, which falls to the
        // wearable-only branch.
        val sources = statsData?.details?.asSequence()
            ?.map { it.collectionSource }?.filterNotNull()?.groupingBy { it }?.eachCount()

        // Tabs are only shown when the details come from more than one collection source
        val column: LazyListScope.() -> Unit = if (sources != null && sources.size > 1) {
            // Kept across recompositions so the chosen tab and the list it selects stay in step.
            var tabIndex by remember { mutableStateOf(0) }
            TabRow(
                selectedTabIndex = tabIndex,
                modifier = Modifier.fillMaxWidth(),
                backgroundColor = Color.Transparent
            ) {
                // Tabs are ordered by enum ordinal, so a tab's index is its rank among the sources
                // present, not its ordinal.
                val tabs = sources.asSequence().sortedBy { it.key.ordinal }
                tabs.forEachIndexed { index, entry ->
                    Tab(selected = index == tabIndex,
                        onClick = {
                            tabIndex = index
                            onTabChanged(entry.key)
                        },
                        text = {
                            Text(text = stringResource(id = entry.key.stringId),
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily(Font(R.font.roboto_regular)),
                            )
                        },
                        selectedContentColor = colorResource(id = R.color.app_color),
                        unselectedContentColor = Color(0xFFBDBDBD)
                    )
                }
            }

            // Maps tab position to a list builder: index 0 gives the PersonaIQ cards, 1 the
            // wearable card, and any higher index an empty list.
            when (tabIndex) {
                0 -> {
                    { personaIQStatsList(statsData, navigationTrigger) }
                }
                1 -> {
                    { wearableStatsList(steps, statsData, navigationTrigger) }
                }
                else -> {
                    {}
                }
            }
        } else {
            {
                wearableStatsList(
                    steps, statsData, navigationTrigger
                )
            }
        }

        // The builder chosen above becomes the LazyColumn content, so switching tabs swaps the
        // whole list.
        LazyColumn(content = column)
    }
}

/**
 * Produces 21 details in one list: seven data types with three periods each. The PersonaIQ types
 * use LAST_UPDATE, LAST_MONTH and LAST_WEEK; STEPS uses LAST_UPDATE, PRE_SURGERY and FIVE_DAYS.
 */
fun fakeStatsResponse(): StatisticDetailResponse {
    fun fakePersonaIQUpdate(
        type: DataType,
        lastUpdate: Float,
        lastMonth: Float,
        lastWeek: Float
    ): List<Detail> = listOf(
        Detail(PeriodType.LAST_UPDATE, type, lastUpdate.toDouble(), null, StatTrend.UNKNOWN, "2021-09-07T00:00:00"),
        Detail(PeriodType.LAST_MONTH, type, lastMonth.toDouble(), null, StatTrend.UNKNOWN, null),
        Detail(PeriodType.LAST_WEEK, type, lastWeek.toDouble(), null, StatTrend.UNKNOWN, null)
    )

    fun fakeWearableUpdate(
        type: DataType,
        lastUpdate: Float,
        preSurgery: Float,
        fiveDays: Float
    ): List<Detail> = listOf(
        Detail(PeriodType.LAST_UPDATE, type, lastUpdate.toDouble(), null, StatTrend.UNKNOWN, null),
        Detail(PeriodType.PRE_SURGERY, type, preSurgery.toDouble(), null, StatTrend.UNKNOWN, null),
        Detail(PeriodType.FIVE_DAYS, type, fiveDays.toDouble(), null, StatTrend.UNKNOWN, null)
    )

    // flatten joins the seven three-element lists in order before they are copied into the
    // ArrayList the response takes.
    return StatisticDetailResponse(
        1, 22, null, null, null, null,
        ArrayList(
            sequenceOf(
                fakePersonaIQUpdate(DataType.MAX_STEPS, 2143f, 3456f, 4127f),
                fakePersonaIQUpdate(DataType.AVG_DISTANCE, 1.2f, 1.9f, 1.4f),
                fakePersonaIQUpdate(DataType.AVG_KNEE_ROM, 58f, 52f, 57f),
                fakePersonaIQUpdate(DataType.AVG_WALKING_SPEED, 1.4f, 1.3f, 1.6f),
                fakePersonaIQUpdate(DataType.AVG_STRIDE_LENGTH, 4.1f, 3.4f, 3.9f),
                fakePersonaIQUpdate(DataType.AVG_CADENCE, 1.4f, 1.3f, 1.6f),
                fakeWearableUpdate(DataType.STEPS, 2143f, 3456f, 4127f)
            ).flatten().toList()
        )
    )
}

@Composable
fun WearableListPreview() {
    // Every preview wraps its content in the same theme, with the app color as primary on a white
    // background.
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        LazyColumn {
            // The trailing empty lambda is the navigationTrigger, so card clicks do nothing in the
            // preview.
            wearableStatsList("2143", fakeStatsResponse()) {}
        }
    }
}

@Composable
fun StatsPersonaIQPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        LazyColumn {
            personaIQStatsList(fakeStatsResponse()) {}
        }
    }
}

@Composable
fun PreviewFullStatsList() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        // Runs the full StatsList with the sample response; the no-op callbacks ignore tab changes
        // and navigation.
        StatsList(
            steps = "2143",
            statsData = fakeStatsResponse(),
            onTabChanged = {},
            navigationTrigger = {}
        )
    }
}
