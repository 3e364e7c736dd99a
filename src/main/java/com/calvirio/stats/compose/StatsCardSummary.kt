/*
 * Renders a two-column statistics card and supplies helpers that turn a StatisticDetailResponse
 * into display strings and summary objects. StatsCardSummary reads the first and second entries of
 * a StatSummary and puts the localized no-data string in place of any null value. It lays out each
 * entry with the RowScope StatSummary column, with a vertical divider between them. The extension
 * helpers round nullable doubles to whole numbers and format them for the current locale, and they
 * map a null response to the empty summary objects.
 */
package com.calvirio.stats.compose

import android.icu.text.NumberFormat
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvirio.R
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.Detail
import com.calvirio.network.stats.PeriodType
import com.calvirio.network.stats.StatisticDetailResponse
import kotlin.math.roundToInt

@Preview(showBackground = true)
@Composable
fun StatsCardSummaryPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        Surface(color = bckgColor) {
        }
    }
}

/**
 * A composable getter because colorResource needs a composition, so the color is resolved again on
 * every read.
 */
private val bckgColor: Color @Composable get() = colorResource(R.color.grey1)

//
// Extensions
//
val StatisticDetailResponse.hasSurgeryDate: Boolean
    get() = daysSinceTilSurgery != null

/**
 * A null day count becomes -1, so it counts as not post-surgery, and zero is also false; for
 * example 0 gives false and 3 gives true.
 */
fun StatisticDetailResponse.isInPostSurgery(): Boolean =
    (daysSinceTilSurgery ?: -1) > 0

/**
 * Null becomes 0, so this shows "0" rather than a no-data label; 1234.6 rounds to 1235 and formats
 * with locale grouping, such as "1,235" in a US locale.
 */
val Double?.formattedValue: String
    get() = NumberFormat.getInstance().format(this?.roundToInt() ?: 0)

fun Detail.getFormattedDataValue(): String =
    NumberFormat.getInstance().format(this.dataValue?.roundToInt() ?: 0)

/**
 * A null response gives the empty summary object rather than null, so callers never need a null
 * check.
 */
fun StatisticDetailResponse?.toWearableSummary(dataType: DataType): WearableStatSummary =
    if (this == null) EmptyWearableSummary else WearableSummary(this, dataType)

fun StatisticDetailResponse?.toPersonaIQSummary(dataType: DataType, formatValue: (Double) -> Double): PersonaIQStatSummary =
    if (this == null) EmptyPersonaIQSummary else PersonaIQSummary(this, dataType, formatValue)

/**
 * Falls back to no_data only when the response is null or has no LAST_UPDATE detail for the type;
 * a detail whose dataValue is null still shows "0".
 */
@Composable
fun lastValue(response: StatisticDetailResponse?, dataType: DataType): String =
    response?.detailForPeriod(PeriodType.LAST_UPDATE, dataType)?.getFormattedDataValue()
        ?: stringResource(R.string.no_data)


@Composable
fun StatsCardSummary(statSummary: StatSummary) {
    // IntrinsicSize.Min sizes the row to its tallest column, which gives the divider's
    // fillMaxHeight a bounded height to match.
    Row(
        modifier = Modifier
            .wrapContentHeight()
            .background(color = colorResource(id = R.color.grey1))
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Resolved once here so both entries share the same fallback text.
        val noDataValue = stringResource(R.string.no_data)

        // apply exposes first and second as receivers for the two columns below.
        statSummary.apply {
            StatSummary(
                preLabel = first.category,
                value = first.value ?: noDataValue,
                postLabel = first.description
            )

            // The vertical padding insets the 2dp line from the top and bottom of the row.
            Divider(
                modifier = Modifier
                    .width(2.dp)
                    .padding(vertical = 16.dp)
                    .fillMaxHeight(),
                color = colorResource(id = R.color.grey4)
            )

            // Only the second entry passes an icon; the first column is always drawn without one.
            StatSummary(
                preLabel = second.category,
                value = second.value ?: noDataValue,
                postLabel = second.description,
                icon = second.icon
            )
        }
    }
}

@Composable
fun RowScope.StatSummary(
    @StringRes preLabel: Int,
    value: String,
    @StringRes postLabel: Int,
    @DrawableRes icon: Int? = null
) {
    // weight(1f) splits the row's width equally between the two columns, whatever their content.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(vertical = 16.dp)
            .fillMaxHeight()
    ) {
        // Built on each composition and applied only to the value text; the labels use the default
        // font.
        val defaultStyle = FontFamily(Font(R.font.roboto_medium))
        Text(
            text = stringResource(id = preLabel),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.blue2),
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Row(
            modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = value,
                color = colorResource(id = R.color.blue),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = defaultStyle
            )
            // The image is added only when an icon id is given; a null contentDescription makes
            // accessibility services treat it as decorative.
            icon?.let {
                Image(
                    painter = painterResource(id = it),
                    modifier = Modifier
                        .align(alignment = Alignment.CenterVertically)
                        .padding(start = 4.dp),
                    contentDescription = null
                )
            }
        }
        // The description label sits under the value and is centered across the full column width,
        // like the label above.
        Text(
            text = stringResource(id = postLabel),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.blue2),
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
