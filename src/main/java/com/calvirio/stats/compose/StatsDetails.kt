/*
 * Builds a statistics details screen: a grey full-screen background with a gradient header painted
 * behind everything, a back button and centred heading at the top, and a rounded card that
 * overlaps the header's lower part. The card holds a vertically scrolling column with the title,
 * an optional subtitle, a divider and whatever graph the caller supplies through the BoxScope
 * lambda. The preview functions call StatsDetails with a title from StatsGraphTestProvider and
 * fill a StatsGraphView.BarChart through StatsGraphTestProvider.apply, varying the graph type and
 * the preview width.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvirio.R
import com.calvirio.widgets.compose.Button
import com.calvirio.widgets.compose.OneLine
import com.calvirio.widgets.compose.h2

import unnamed.verticalFadingEdge

/**
 * This is the only preview that passes a subtitle ("1234"), so it is the one that shows the second
 * text line under the title.
 */
@Preview
@Composable
fun StatsSubtitleBarGraphPreview(){
    MaterialTheme {
        // The trailing lambda becomes graphContent, so the chart is placed inside the padded Box
        // at the bottom of the card.
        StatsDetails(StatsGraphTestProvider.random().title, "1234") {
            val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.BAR_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

@Preview
@Composable
fun StatsDetailBarGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
           val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.BAR_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

@Preview
@Composable
fun StatsDetailPlotGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
            val context = LocalContext.current
            // The BarChart factory is used here too; only the type passed to
            // StatsGraphTestProvider.apply switches the content to PLOT_GRAPH.
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.PLOT_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

/**
 * widthDp comes from WidgetSizeMappingDp, so these previews show the layout at the widths named by
 * its constants.
 */
@Preview(widthDp = WidgetSizeMappingDp.SMALL)
@Composable
fun SmallStatsDetailBarGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
            val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.BAR_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

@Preview(widthDp = WidgetSizeMappingDp.MEDIUM)
@Composable
fun MediumStatsDetailPlotGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
            val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.PLOT_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

@Preview(widthDp = WidgetSizeMappingDp.MEDIUM)
@Composable
fun MediumStatsDetailBarGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
            val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.BAR_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

@Preview(widthDp = WidgetSizeMappingDp.SMALL)
@Composable
fun SmallStatsDetailPlotGraphPreview(){
    MaterialTheme {
        StatsDetails(StatsGraphTestProvider.random().title) {
            val context = LocalContext.current
            StatsGraphView.BarChart(
                context,
                "PIQ",
                14.0f,
                false
            ) { view ->
                StatsGraphTestProvider.apply(
                    type = StatsGraphType.PLOT_GRAPH,
                    occupancy = StatsGraphTestProvider.OCCUPANCY_HIGH,
                    view = view

                )
            }
        }
    }
}

/**
 * subTitle defaults to null, which leaves out the subtitle line, and onBack defaults to an empty
 * lambda, so the back button does nothing unless a handler is passed.
 */
@Composable
fun StatsDetails(title: String, subTitle: String? = null, onBack: () -> Unit = {}, graphContent: @Composable (BoxScope.() -> Unit)){
    // The first two stops share teal_light, so the left 30% of the width is flat teal and the
    // colour then blends to blue at the right edge. colorResource is composable, so the brush is
    // built inside the composable body.
    val gradient = Brush.horizontalGradient(colorStops = arrayOf(
        0.0f to colorResource(R.color.teal_light),
        .3f to colorResource(R.color.teal_light),
        1.0f to colorResource(R.color.blue)))

    // The header is drawn in drawBehind rather than as a child, so it sits under the button,
    // heading and card without taking part in the layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.grey4))
            .drawBehind {
                // Gradient header with a rounded lower edge
                drawRect(gradient, size = Size(size.width, 96.dp.toPx()))
                // Sweeping 180 degrees from 0 covers the lower half of the oval. The oval spans
                // 72dp to 120dp in height, so its lower half runs from 96dp, the bottom of the
                // rectangle, down to 120dp. It starts 60dp left of the screen and is 120dp wider
                // than it, so on a 360dp screen it runs from x = -60dp to 420dp and the curve
                // meets the side edges at a shallow angle.
                drawArc(gradient, 0.0f, 180.0f, true,
                    topLeft = Offset(-60.dp.toPx(), 72.dp.toPx()),
                    size = Size(size.width + 120.dp.toPx(), 48.dp.toPx()))
            }
    ) {
        // The heading fills the full width, which stretches this Box to the screen width, so
        // CenterStart puts the back button at the left edge.
        Box(Modifier.align(Alignment.TopCenter)) {

            Button.Back(Modifier.align(Alignment.CenterStart), onBack)

            OneLine(h2, R.string.header_details_piq,
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(), MaterialTheme.colors.onPrimary, textAlign = TextAlign.Center)
        }
        // The 56dp top padding starts the card inside the header, which reaches 120dp, so the card
        // overlaps the gradient. The two padding calls add up, and fillMaxWidth then takes the
        // width left after the 16dp margins on each side.
        Card(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp)
                .padding(top = 56.dp, bottom = 16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 2.dp
        ) {
            // rememberScrollState keeps the scroll position across recompositions. The same state
            // goes to both the fading edge and verticalScroll.
            val scrollState = rememberScrollState()
            // Padding comes after verticalScroll, so the 16dp inset belongs to the scrolled
            // content and moves with it instead of staying fixed at the viewport edge.
            Column(
                modifier = Modifier
                    .verticalFadingEdge(scrollState, 32.dp, colorResource(R.color.grey4))
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
                ) {
                Text(text = title,
                    color = colorResource(R.color.teal_dark),
                    fontSize = 22.sp,
                    fontFamily = FontFamily(Font(R.font.roboto_medium))
                )
                // When subTitle is null, no subtitle Text is emitted and the divider follows
                // straight after the title.
                if(subTitle != null)
                    Text(text = subTitle,
                        color = colorResource(R.color.blue2),
                        fontSize = 18.sp,
                        fontFamily = FontFamily(Font(R.font.roboto_regular))
                    )
                Divider(
                    modifier = Modifier
                        .padding(top = 8.dp, bottom = 4.dp),
                    color = colorResource(R.color.grey4)
                    )
                // graphContent runs with this Box as its BoxScope receiver, so the caller can use
                // align inside the 4dp side and 8dp top inset.
                Box(Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp)) {
                    graphContent()
                }
            }
        }
    }
}
