/*
 * Builds a weekly chart frame in Compose: a date range header with arrows, a y axis of value
 * labels, a seven-slot x axis, a divider, an optional value pin and an optional dashed pre-surgery
 * average line, all around caller-supplied graph content. The axis composables publish custom
 * alignment lines for label centres and edges. GraphTemplate's measure policy reads those lines to
 * size the graph box to the span between the top and zero y labels, and to centre the pin over the
 * selected day. GraphTemplate's content must emit its children in the exact order the measure
 * policy removes them. The pin and pre-surgery pieces are present only when their parameters ask
 * for them.
 */
package com.calvirio.stats.compose.graph

import android.icu.text.NumberFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.VerticalAlignmentLine
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvirio.R
import com.calvirio.utils.DateHelper
import com.calvirio.utils.asCalendar
import com.calvirio.utils.getHalf
import com.calvirio.utils.roundIfWhole
import com.calvirio.widgets.compose.muteClickable
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The min and max mergers decide what a parent keeps when several children report the same line:
 * across the x axis row, XAxisStart keeps the first label's left edge and XAxisEnd the last
 * label's right edge.
 */
val XAxisStart = VerticalAlignmentLine(::min)
val XAxisEnd = VerticalAlignmentLine(::max)
/**
 * Seven lines, one per day slot: GraphXAxis reports the centre of the label at index i on line i,
 * and GraphTemplate reads the selected day's line to centre the pin, so selectedDay must be 0 to
 * 6.
 */
val XAxisMidLine = Array(7) { VerticalAlignmentLine(::min) }
/**
 * With the min merger the highest label's centre wins, since only the non-zero labels report this
 * line and they are stacked from the top; YAxisBottom comes only from the fixed 0 label, and
 * GraphTemplate uses the gap between the two as the graph height.
 */
val YAxisTop = HorizontalAlignmentLine(::min)
val YAxisBottom = HorizontalAlignmentLine(::max)
/**
 * Right edge of the y axis column; GraphTemplate starts the divider 8dp past it.
 */
val YAxisEnd = VerticalAlignmentLine(::max)

@Preview
@Composable
fun YAxisPreview() {
	MaterialTheme(
			colors = MaterialTheme.colors.copy(
					primary = colorResource(id = R.color.app_color),
					background = Color.White
			)) {
		// GraphYAxis filters out the 0 entry and shows its own fixed 0 label instead, so only 100k
		// and 0 appear.
		val yAxis = sequence {
			yield(100f to "k")
			yield(0f to "")
		}

		Row(
				modifier = Modifier
						.padding(5.dp)
						.height(100.dp)
		) {
			GraphYAxis(
					yAxis = yAxis,
					textColor = Color.Yellow,
					textSize = 10.sp,
			)
		}
	}
}

/**
 * Stacks the y axis labels from the highest value down, ending in a 0 label, and publishes
 * YAxisEnd, YAxisTop and YAxisBottom for GraphTemplate to read.
 */
@Composable
fun GraphYAxis(
		yAxis: Sequence<Pair<Float, String>>,
		textColor: Color,
		textSize: TextUnit
) {
	Column(
			modifier = Modifier
					.wrapContentHeight()
					.yAxisEndAlignmentLine(),
			horizontalAlignment = Alignment.End
	) {
		// Zero entries are dropped so 0 is not drawn twice. Example: (50, k), (0, ""), (100, k)
		// become 100k then 50k above the 0 label. The mid line modifier sits inside the 24dp
		// bottom padding, so it reports the centre of the text alone, not of the padded box.
		yAxis.filter { it.first != 0f }
				.sortedByDescending(Pair<Float, String>::first)
				.forEach { (value, unit) ->
					Text(
							modifier = Modifier
									.padding(bottom = 24.dp)
									.yAxisMidAlignmentLine(YAxisTop),
							text = "${value.roundIfWhole()}$unit",
							color = textColor,
							fontSize = textSize
					)
				}
		// Always emitted last, so it is the lowest label and the only one reporting YAxisBottom;
		// aligned to the end so it lines up with the right-aligned values above it.
		Text(
				modifier = Modifier
						.align(Alignment.End)
						.yAxisMidAlignmentLine(YAxisBottom),
				text = "0",
				color = textColor,
				fontSize = textSize
		)
	}
}

// Reports the right edge of the y axis as YAxisEnd
private fun Modifier.yAxisEndAlignmentLine() = layout { measurable, constraints ->
	val placeable = measurable.measure(constraints)
	layout(placeable.width, placeable.height, mapOf(YAxisEnd to placeable.width)) {
		placeable.place(0, 0)
	}
}

// Reports the vertical middle of the label as the given line
private fun Modifier.yAxisMidAlignmentLine(line: HorizontalAlignmentLine) = layout { measurable, constraints ->
	val placeable = measurable.measure(constraints)
	layout(placeable.width, placeable.height, mapOf(line to placeable.height.getHalf())) {
		placeable.place(0, 0)
	}
}

@Preview
@Composable
fun XAxisPreview() {
	MaterialTheme(
			colors = MaterialTheme.colors.copy(
					primary = colorResource(id = R.color.app_color),
					background = Color.White
			)) {
		val xAxis = sequence {
			yield("M")
			yield("T")
			yield("W")
			yield("T")
			yield("F")
			yield("S")
			yield("S")
		}

		Row(
				modifier = Modifier
						.padding(5.dp)
						.width(300.dp)
		) {
			GraphXAxis(
					xAxis = xAxis,
					textColor = Color.Yellow,
					textSize = 10.sp,
			)
		}
	}
}


/**
 * Lays out the day labels in equal slots across the full width, each label reporting its edges and
 * its centre.
 */
@Composable
fun GraphXAxis(
		xAxis: Sequence<String>,
		textColor: Color,
		textSize: TextUnit
) {
	Row(
			modifier = Modifier.fillMaxWidth()
	) {
		// All labels share the same weight, and weights are relative, so n labels each get 1/n of
		// the row; with seven, each slot is a seventh. An eighth label would index past
		// XAxisMidLine and throw.
		xAxis.forEachIndexed { index, value ->
			Text(
					modifier = Modifier
							.weight(1f / 7f)
							.xAxisStartAndEndAlignments()
							.xAxisMidAlignmentLine(
									XAxisMidLine[index]
							),
					text = value,
					color = textColor,
					fontSize = textSize,
					textAlign = TextAlign.Center
			)
		}
	}
}

// Reports the left and right edges of the label as XAxisStart and XAxisEnd
private fun Modifier.xAxisStartAndEndAlignments() = layout { measurable, constraints ->
	val placeable = measurable.measure(constraints)
	layout(placeable.width, placeable.height, mapOf(XAxisStart to 0, XAxisEnd to placeable.width)) {
		placeable.place(0, 0)
	}
}

// Reports the horizontal middle of the label as the given line
private fun Modifier.xAxisMidAlignmentLine(line: VerticalAlignmentLine) = layout { measurable, constraints ->
	val placeable = measurable.measure(constraints)
	layout(placeable.width, placeable.height, mapOf(line to placeable.width.getHalf())) {
		placeable.place(0, 0)
	}
}

/**
 * Shifts by whole calendar days in the default time zone, so across a daylight saving change the
 * wall clock time is kept rather than exactly 24 hours per day. Negative amounts move back. A new
 * Date is returned and the receiver is left unchanged.
 */
fun Date.plusDays(amount: Int): Date = Calendar.getInstance().run {
	time = this@plusDays
	add(Calendar.DATE, amount)
	time
}

@Preview
@Composable
fun DateRangePreview() {
	MaterialTheme(
			colors = MaterialTheme.colors.copy(
					primary = colorResource(id = R.color.app_color),
					background = Color.White
			)) {
		Row(
				modifier = Modifier
						.padding(5.dp)
						.wrapContentHeight()
		) {
			GraphDateRange(
					startDate = Date(),
					endDate = Date().plusDays(7),
					leftArrowClick = {
					},
					rightArrowClick = {
					}
			)
		}
	}
}

/**
 * Header row: a 48dp left arrow, the start date, a short dash, the end date and a 48dp right
 * arrow, with muteClickable wiring the arrow taps.
 */
@Composable
fun GraphDateRange(
		startDate: Date,
		endDate: Date,
		leftArrowClick: () -> Unit,
		rightArrowClick: (() -> Unit)?
) {
	Row {
		Image(
				painter = painterResource(id = R.drawable.ic_icon_chart_left),
				contentDescription = null,
				modifier = Modifier
						.size(48.dp)
						.muteClickable(leftArrowClick),
				contentScale = ContentScale.None
		)
		// The 0.65, 0.1 and 0.65 weights share what is left after the two 48dp arrows. They sum to
		// 1.4, so each date gets about 46% and the dash about 7%.
		Text(
				modifier = Modifier
						.align(Alignment.CenterVertically)
						.weight(0.65f),
				text = DateHelper.getShortDate(startDate),
				color = colorResource(id = R.color.blue2),
				fontSize = 18.sp,
				textAlign = TextAlign.Center
		)
		Divider(
				modifier = Modifier
						.align(Alignment.CenterVertically)
						.weight(0.1f),
				color = colorResource(id = R.color.blue2),
				thickness = 2.dp
		)
		Text(
				modifier = Modifier
						.align(Alignment.CenterVertically)
						.weight(0.65f),
				text = DateHelper.getShortDate(endDate),
				color = colorResource(id = R.color.blue2),
				fontSize = 18.sp,
				textAlign = TextAlign.Center
		)
		// When rightArrowClick is null the modifier passes through unchanged and the arrow does
		// not react to taps.
		Image(
				painter = painterResource(id = R.drawable.ic_icon_chart_right),
				contentDescription = null,
				modifier = Modifier
						.size(48.dp)
						.run { rightArrowClick?.let { muteClickable(it) } ?: this },
				contentScale = ContentScale.None
		)
	}
}


/**
 * True when this range ends on the same calendar day (month, day of month and year) as
 * DateRange.currentWeek ends; times of day are ignored. GraphTemplate uses it to turn off the
 * right arrow.
 */
fun DateRange.isCurrentWeek(): Boolean =
		end.asCalendar().run {
			val current = DateRange.currentWeek.end.asCalendar()
			listOf(Calendar.MONTH,
					Calendar.DATE,
					Calendar.YEAR)
					.all { get(it) == current.get(it) }
		}


@Preview
@Composable
fun GraphTemplatePreview() {
	MaterialTheme(
			colors = MaterialTheme.colors.copy(
					primary = colorResource(id = R.color.app_color),
					background = Color.White
			)) {
		behaviorGraph(
				summaryAverage = 15f,
				yAxisValues = sequence {
					yield(100f to "k")
					yield(75f to "k")
					yield(50f to "k")
					yield(25f to "k")
					yield(0f to "")
				},
				valuesPerDay = listOf(),
		) {
			BehaviorChart(
					dayOfValues = listOf(),
					selectedDay = 0
			)
		}
	}
}

@Preview
@Composable
fun GraphTemplateWithPinPreview() {
	MaterialTheme(
			colors = MaterialTheme.colors.copy(
					primary = colorResource(id = R.color.app_color),
					background = Color.White
			)) {
		behaviorGraph(
				summaryAverage = 15f,
				yAxisValues = sequence {
					yield(100f to "k")
					yield(75f to "k")
					yield(50f to "k")
					yield(25f to "k")
					yield(0f to "")
				},
				valuesPerDay = listOf(7f, 17f, 23f, 24f, 13f, 9f, 3f),
		) {
			BehaviorChart(
					dayOfValues = listOf(7f, 17f, 23f, 24f, 13f, 9f, 3f),
					selectedDay = 0
			)
		}
	}
}

/**
 * IntrinsicSize.Min makes the box as wide as the text's minimum intrinsic width plus its 16dp of
 * horizontal padding, and the triangle image is stretched with FillBounds to that width, so the
 * pin grows with its label.
 */
@Composable
fun GraphPin(value: String) {
	Box(
			modifier = Modifier.width(IntrinsicSize.Min),
			contentAlignment = Alignment.Center
	) {
		Image(
				modifier = Modifier.fillMaxWidth(),
				painter = painterResource(id = R.drawable.triangle_stats_value),
				contentDescription = null,
				contentScale = ContentScale.FillBounds
		)
		Text(
				text = value,
				modifier = Modifier
						.padding(horizontal = 8.dp)
						.padding(top = 4.dp, bottom = 8.dp),
				color = colorResource(id = R.color.blue),
				fontSize = 12.sp,
				textAlign = TextAlign.Center
		)
	}
}

/**
 * Lays out a full chart with a custom measure policy. The children are, in order: date range
 * header, y axis, divider, x axis, the Box around graphContent, then the pin if selectedDay is not
 * null, then the dashed line and its label if showPreSurgeryLine is set. Adding, removing or
 * reordering any child here means changing the measure code too. selectedDay must index
 * XAxisMidLine, and also valuesPerDay when that list is given.
 */
@Composable
fun GraphTemplate(
		graphContext: GraphContext,
		dateRange: DateRange,
		selectedDay: Int?,
		valuesPerDay: List<Float?>?,
		showPreSurgeryLine: Boolean,
		preSurgeryAverage: Float?,
		leftArrowClick: () -> Unit,
		rightArrowClick: () -> Unit,
		graphContent: @Composable BoxScope.() -> Unit
) = with(graphContext) {
	Layout(
			measurePolicy = object : MeasurePolicy {
				override fun MeasureScope.measure(
						measurables: List<Measurable>,
						constraints: Constraints
				): MeasureResult {
					// Children are popped in the order content emits them; a missing child makes
					// removeFirst throw.
					val measurablesStack = measurables.toMutableList()

					val dateRangePlaceable: Placeable =
							measurablesStack.removeFirst().measure(constraints)
					val yAxisPlaceable: Placeable =
							measurablesStack.removeFirst().measure(constraints)
					val yAxisEnd = yAxisPlaceable[YAxisEnd]
					val yAxisTop = yAxisPlaceable[YAxisTop]
					val yAxisHeight = yAxisPlaceable[YAxisBottom] - yAxisTop

					// Example at density 1: a 360px header and a 40px y axis give a 304px divider
					// and a 296px x axis. Placed at yAxisEnd + 8 with yAxisEnd equal to the y axis
					// width, the divider runs from 48 to 352, ending 8px from the right edge. The
					// x axis runs from 52 to 348, inset 4px on each side.
					val dividerWidth: Int =
							dateRangePlaceable.width - yAxisPlaceable.width - 16.dp.roundToPx()

					val dividerPlaceable: Placeable =
							measurablesStack.removeFirst().measure(
									constraints.copy(minWidth = dividerWidth, maxWidth = dividerWidth))

					val xAxisWidth: Int = dividerWidth - 8.dp.roundToPx()
					val xAxisPlaceable: Placeable =
							measurablesStack.removeFirst()
									.measure(constraints.copy(minWidth = xAxisWidth,
											maxWidth = xAxisWidth))

					// The graph box is forced to the x axis width and to the distance between the
					// top y label's centre and the 0 label's centre, so content drawn to its
					// bounds lines up with the labels.
					val graphPlaceable: Placeable =
							measurablesStack.removeFirst().measure(
									constraints.copy(minWidth = xAxisPlaceable.width,
											maxWidth = xAxisPlaceable.width,
											minHeight = yAxisHeight,
											maxHeight = yAxisHeight))

					// pinLineStart is the selected day label's centre, measured from the x axis's
					// left edge.
					val (selectedDayPin: Placeable?, pinLineStart) = if (selectedDay != null) {
						val pin: Placeable = measurablesStack.removeFirst().measure(constraints)
						pin to xAxisPlaceable[XAxisMidLine[selectedDay]]
					} else {
						null to null
					}

					// The dashed line gets the x axis width; its label keeps the parent
					// constraints.
					val (preSurgeryDivider: Placeable?, preSurgeryLabel: Placeable?) = if (showPreSurgeryLine) {
						val divider = measurablesStack.removeFirst()
								.measure(constraints.copy(minWidth = xAxisWidth,
										maxWidth = xAxisWidth))
						divider to measurablesStack.removeFirst().measure(constraints)
					} else {
						null to null
					}

					// The height sums the header, y axis, x axis and optional label, plus a fixed
					// 53dp covering the divider and the gaps that placement adds: 16dp above the y
					// axis, 8dp above the x axis and 16dp above the label.
					val graphHeight: Int = listOf(dateRangePlaceable.height,
							yAxisPlaceable.height,
							xAxisPlaceable.height,
							preSurgeryLabel?.height ?: 0,
							53.dp.roundToPx()).sum()

					// The width is the full maximum width, so this layout expects a bounded width.
					return layout(constraints.maxWidth, graphHeight, emptyMap()) {
						dateRangePlaceable.place(0, 0)

						val yAxisY = dateRangePlaceable.height + 16.dp.roundToPx()
						yAxisPlaceable.place(0, yAxisY)

						// The divider starts after the y axis, the graph and the x axis are inset within it
						val dividerX = yAxisEnd + 8.dp.roundToPx()
						val graphX = dividerX + 4.dp.roundToPx()
						val graphY = yAxisY + yAxisTop
						graphPlaceable.place(graphX, graphY)

						// graphY plus the graph height equals yAxisY plus the 0 label's centre, so
						// the divider runs through the middle of the 0 label.
						val dividerY = graphY + graphPlaceable.height
						dividerPlaceable.place(dividerX, dividerY)

						val xAxisY = dividerY + dividerPlaceable.height + 8.dp.roundToPx()
						xAxisPlaceable.place(graphX, xAxisY)

						// Maps a value onto the graph height as the bars do (scaled y axis bands), the highest y axis value being the top
						val maxValue = graphContext.yAxis.maxOfOrNull { it.first } ?: 0f
						// Example: y axis 50 and 100 and a 200px graph put 25 at graphY + 150. With
						// no positive maximum, every value sits on the divider.
						fun valueToY(value: Float): Int =
								if (maxValue > 0f) graphY + (graphPlaceable.height * (1f - value.toGraphWeight())).roundToInt()
								else dividerY

						// A missing day value counts as 0. The pin is centred on the day's label,
						// with its bottom edge at the value's height.
						if (selectedDayPin != null && pinLineStart != null && selectedDay != null) {
							val value = valuesPerDay?.get(selectedDay) ?: 0f
							selectedDayPin.place(graphX + pinLineStart - selectedDayPin.width / 2,
									valueToY(value) - selectedDayPin.height)
						}

						// The dashed line is placed only when an average is also given; with a
						// null average it is measured but never placed.
						if (preSurgeryDivider != null && preSurgeryAverage != null) {
							preSurgeryDivider.place(graphX, valueToY(preSurgeryAverage))
						}
						// The label goes at the left edge, 16dp below the x axis.
						preSurgeryLabel?.place(0, xAxisY + xAxisPlaceable.height + 16.dp.roundToPx())
					}
				}
			},
			content = {
				val textColor = colorResource(id = R.color.blue2)
				val textSize = 18.sp

				GraphDateRange(dateRange.start,
						dateRange.end,
						leftArrowClick,
						if (!dateRange.isCurrentWeek()) rightArrowClick else null)

				GraphYAxis(yAxis, textColor, textSize)

				Divider(color = colorResource(id = R.color.grey4), thickness = 1.dp)

				GraphXAxis(xAxis, textColor, textSize)

				Box(contentAlignment = Alignment.TopStart) {
					graphContent()
				}

				if (selectedDay != null) {
					// NumberFormat formats in the default locale; a null day value shows an empty
					// pin.
					GraphPin(
							value = valuesPerDay?.get(selectedDay)
									?.let(NumberFormat.getInstance()::format) ?: "")
				}

				if (showPreSurgeryLine) {
					// Dashes and gaps are both 5dp long. Although fillMaxWidth is set, the measure
					// policy fixes the width to the x axis width.
					Canvas(modifier = Modifier
							.fillMaxWidth()
							.height(1.dp)) {
						drawLine(color = textColor,
								start = Offset.Zero,
								end = Offset(x = size.width, y = 0f),
								pathEffect = PathEffect.dashPathEffect(
										FloatArray(2) { 5.dp.toPx() }))
					}
					Text(
							text = stringResource(id = R.string.stats_pre_surgery_avg),
							modifier = Modifier.fillMaxWidth(),
							color = textColor,
							fontSize = textSize,
							textAlign = TextAlign.Center
					)
				}
			})
}
