/*
 * Draws a seven-day line chart of optional daily values inside a GraphTemplate, with a gradient
 * fill under the line, a dot on each value and one tap target per day, plus previews of gap, empty
 * and loading cases. PlotGraph pads the incoming list to seven slots, builds a GraphContext from
 * the axis settings, and hands GraphTemplate the data, the selected day and two callbacks that
 * step the date range back or forward one week. A null list means no data yet and shows a spinner;
 * otherwise each value is clamped and turned into a height fraction through GraphContext, then
 * placed in one of seven equal columns. The selected day lives in remembered state, is set by
 * tapping a column that has a value, and is cleared whenever the week changes.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calvirio.R
import com.calvirio.widgets.compose.muteClickable
import java.time.LocalDate

/**
 * One early value and two late ones, so the line and fill are bridged straight across the three
 * empty days between them, and the first column stays blank.
 */
@Preview(widthDp = 350)
@Composable
fun KneeROMGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                null,
                57.7f,
                null,
                null,
                null,
                124f,
                130f
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Two empty days in the middle, so the second day's value joins the fifth day's value with one
 * straight segment.
 */
@Preview(widthDp = 350)
@Composable
fun MidGapGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                59.7f,
                44.7f,
                null,
                null,
                55.9f,
                124f,
                122f
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Two leading nulls, so the fill and line start at the third column.
 */
@Preview(widthDp = 350)
@Composable
fun StartGapGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                null,
                null,
                60f,
                50f,
                64f,
                59f,
                50f
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Two trailing nulls, so the fill and line stop at the fifth column.
 */
@Preview(widthDp = 350)
@Composable
fun EndGapGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                60f,
                50f,
                64f,
                59f,
                50f,
                null,
                null
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Only the last day has a value, so the fill path has no width and the dot is all that shows.
 */
@Preview(widthDp = 350)
@Composable
fun SinglePointGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                null,
                null,
                null,
                null,
                null,
                null,
                130f
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Values only on days five and six, with the last day empty, so the chart covers just two adjacent
 * columns.
 */
@Preview(widthDp = 350)
@Composable
fun SlowStartGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = listOf(
                null,
                null,
                null,
                null,
                67f,
                130f,
                null
            ),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * A null list leaves drawData null, so the spinner shows in place of the chart.
 */
@Preview(widthDp = 350)
@Composable
fun NoDataGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 60f,
            statValues = null,
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * An empty list is padded to seven nulls, so the chart branch runs with no points and no tappable
 * column, and no average is passed.
 */
@Preview(widthDp = 350)
@Composable
fun EmptyResponseGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = null,
            statValues = emptyList(),
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            )
        ) {

        }
    }
}

/**
 * Both the list and the average are null, so only the spinner shows.
 */
@Preview(widthDp = 350)
@Composable
fun ShowProgressGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        PlotGraph(
            yAxis = sequenceOf(
                90f to "90º",
                45f to "45º",
                0f to "0º",
                240f to "240º",
                230f to "230º",
                220f to "220º",
                210f to "210º"
            ),
            yScale = 240f,
            xAxis = sequenceOf(
                "12 July",
                "18 July",
                "24 July",
                "30 July",
                "5 Aug",
                "11 Aug",
                "14 Aug"
            ),
            clampedRange = 0f..240f,
            showPreSurgeryLine = true,
            preSurgeryAverage = null,
            statValues = null,
            dateRange = DateRange(
                from = LocalDate.of(2021, 7, 12),
                to = LocalDate.of(2021, 8, 14),
            ),
        ) {

        }
    }
}

/**
 * Values are read by index as days, index 0 drawn in the leftmost column and index 6 in the
 * rightmost.
 */
@Composable
fun PlotGraph(
    yAxis: Sequence<Pair<Float, String>>,
    yScale: Float,
    xAxis: Sequence<String>,
    clampedRange: ClosedFloatingPointRange<Float>,
    showPreSurgeryLine: Boolean,
    preSurgeryAverage: Float? = null,
    statValues: List<Float?>? = null,
    dateRange: DateRange,
    dateRangeChanged: (DateRange) -> Unit,
) {
    // Index of the tapped day, or null when none; the list below is padded with nulls to seven
    // entries, so five values gain two trailing empty days, an empty list becomes seven empty
    // days, and a null list stays null.
    var selectedDay by remember {
        mutableStateOf<Int?>(null)
    }

    // pad the values to a full week of seven days
    val drawData = statValues?.asSequence()?.plus(arrayOfNulls<Float>(7 - statValues.size))?.toList()

    // Rebuilt on each recomposition from the axis settings; the canvas relies on it for
    // clampToBottom and toGraphWeight.
    val context: GraphContext = GraphContext(yAxis, yScale, clampedRange, xAxis)

    // The trailing lambda is the chart body; the two lambdas before it step the range back and
    // forward one week.
    GraphTemplate(
        context,
        dateRange,
        selectedDay,
        drawData,
        showPreSurgeryLine,
        preSurgeryAverage,
        {
            // Reports the earlier week to the caller; the range shown here changes only when a new
            // dateRange comes back in.
            dateRangeChanged(dateRange.previousWeek())
            // Clear the selection, since its index refers to a day of the week being left.
            selectedDay = null
        },
        {
            // Reports the following week to the caller, the same way as the backward step.
            dateRangeChanged(dateRange.nextWeek())
            selectedDay = null
        }
    ) {

        // Null means no data yet; an all-null list still takes this branch and draws an empty
        // chart with no tap targets.
        if (drawData != null) {
            // Fill area below graph and draw the data points
            Canvas(modifier = Modifier.matchParentSize()) {
                // Each value is clamped and turned into a weight; since y is (1 - weight) ×
                // height, weight 1 lands on the top edge and 0 on the bottom, so 0.25 on a 200 px
                // canvas sits at y = 150. Nulls stay null so every day keeps its column.
                val graphPoints: List<Float?> =
                    drawData.map { v -> v?.let { with(context) { v.clampToBottom().toGraphWeight() } } }

                // Half of one seventh of the width: with a 350 px canvas each column is 50 px and
                // the padding is 25 px.
                val padding = size.width / 7f / 2f
                // Shrinking the drawing area by that padding on both sides leaves size.width at
                // 300 px below, so the outer points land on the centres of the outer columns, not
                // on the edges.
                drawContext.transform.inset(padding, 0f, padding, 0f)

                // Seven points span six gaps: 300 / 6 = 50 px, so point i sits at 25 + 50·i canvas
                // pixels, the centre of column i, lining up with the equal-weight boxes in the Row
                // below.
                val xStep = size.width / 6f
                // Mapping by index keeps a null in place, so a gap never shifts later points to
                // the left.
                val points = graphPoints.mapIndexed { i: Int, p: Float? ->
                    p?.let { Offset(i * xStep, (1f - p) * size.height) }
                }

                // Both indexes are -1 when every point is null.
                val lastNonNullPoint = points.indexOfLast { it != null }
                val firstNonNullPoint = points.indexOfFirst { it != null }

                // Appends two baseline corners, under the last and then the first value, so
                // tracing the points, then these corners, and closing encloses only the area under
                // the line between the first and last data days.
                val graphBorder =
                    points + Offset(lastNonNullPoint * xStep, size.height) +
                            Offset(firstNonNullPoint * xStep, size.height)

                // Each redraw builds a new path, so no outline carries over from the previous
                // frame.
                val p = Path()

                // Start at the first value; the loop below skips nulls too, so an empty day is
                // bridged by a straight segment between its neighbours.
                points.firstOrNull { it != null }?.let {
                    p.moveTo(it.x, it.y)
                }

                graphBorder.forEach { point: Offset? ->
                    point?.let {
                        p.lineTo(point.x, point.y)
                    }
                }

                // Closing runs from the baseline corner under the first value back up to it,
                // completing the filled shape.
                p.close()
                // The fill is drawn first so the line and dots are painted over it.
                drawPath(
                    p, Brush.verticalGradient(
                        0f to Color(0x66007BBC),
                        1f to Color(0x6600A4A0)
                    )
                )

                // Only real values take part in the line and dots.
                val nonNull = points.filterNotNull()
                // Polygon mode joins consecutive points with straight 1 dp segments; with nulls
                // filtered out, the line bridges gaps the same way the fill does.
                drawPoints(
                    points = nonNull, pointMode = PointMode.Polygon,
                    color = Color(0xFF007BBC), strokeWidth = 1.dp.toPx()
                )

                // Each dot is a 4 dp circle with a 3 dp circle drawn over it, leaving a 1 dp
                // darker ring.
                nonNull.forEach {
                    drawCircle(
                        color = Color(0xFF005B79),
                        center = it, radius = 4.dp.toPx()
                    )
                    drawCircle(
                        color = Color(0xFF007BBC),
                        center = it, radius = 3.dp.toPx()
                    )
                }

                // Reverses the earlier inset, so the draw context leaves this block at its full
                // size.
                drawContext.transform.inset(-padding, -0f, -padding, -0f)
            }

            // add placeholders for the xAxis data points
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // One box per day, in the same order as the canvas columns; only days with a value
                // get a tap handler, which stores that index in selectedDay.
                drawData.forEachIndexed { index, data ->
                    val baseModifier = if (data != null) {
                        Modifier.muteClickable { selectedDay = index }
                    } else Modifier
                    // All seven boxes carry the same weight, so each takes a seventh of the row
                    // and matches the 50 px columns in the 350 px example above.
                    Box(
                        modifier = baseModifier
                            .weight(1f / 7f)
                            .fillMaxHeight()
                    )
                }
            }

        } else {
            // Shown only while statValues is null.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}
