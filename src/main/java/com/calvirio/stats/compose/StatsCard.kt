/*
 * Builds the stats screen cards in Compose. StatsSection draws a full-width grey block with a
 * title and places the caller's content inside a rounded, elevated card. StatsCard fills one such
 * section with an icon, a large value, a description, the summary rendered by StatsCardSummary,
 * and a tappable "show details" row. Data flows one way, from the parameters into the layout, and
 * no state is kept. The two previews wrap each piece in a MaterialTheme, because StatsSection
 * takes its title color from the theme's primary color.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvirio.R
import com.calvirio.widgets.compose.OneLine
import com.calvirio.widgets.compose.muteClickable
import com.calvirio.widgets.compose.pinkLink

@Composable
@Preview
fun StatsSectionPreview() {
    // The primary color is overridden with the app color so the preview shows the title as it
    // appears in the app; without it the title would use the default primary.
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        ),
        content = {
            StatsSection(
                title = "hello"
            ) {
                Text("Test")
            }
        }
    )
}

@Composable
fun StatsSection(
    title: String,
    content: @Composable () -> Unit
) {
    // The grey background covers the title and the card's surrounding padding, so the title sits
    // above the card rather than inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.grey1)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier.padding(start = 16.dp, top = 16.dp),
            color = MaterialTheme.colors.primary,
            text = title,
            fontSize = 18.sp,
            fontFamily = FontFamily(
                Font(R.font.roboto_medium)
            ),
            fontWeight = FontWeight.Bold
        )
        // The padding is applied before fillMaxWidth, so the card keeps a 16dp inset on every side
        // and spans the width minus 32dp.
        Card(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 4.dp,
        ) {
            // The caller controls everything inside the card; StatsSection adds no inner padding.
            content()
        }
    }
}

@Composable
@Preview
fun StatsCardPreview() {
    // Renders StatsCard with fixed sample values and no navigation handler.
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        ),
        content = {
            StatsCard("Personal", R.drawable.ic_rect_inspec_stats, "1", "879 zep", EmptyWearableSummary)
        }
    )
}

/**
 * imageIcon is a drawable resource id that is passed to painterResource. navigationClick defaults
 * to a no-op, so the details row is still shown but does nothing when tapped.
 */
@Composable
fun StatsCard(
    sectionTitle: String,
    imageIcon: Int,
    value: String,
    description: String?,
    statSummary: StatSummary,
    navigationClick: () -> Unit = {}
) {
    StatsSection(sectionTitle) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services.
                Image(
                    painter = painterResource(imageIcon),
                    contentDescription = null,
                )
                // The value is colored from R.color.app_color directly, so unlike the section
                // title it ignores theme overrides.
                Text(
                    modifier = Modifier.padding(start = 16.dp),
                    text = value,
                    color = colorResource(
                        id = R.color.app_color
                    ),
                    fontSize = 34.sp,
                    fontFamily = FontFamily(
                        Font(R.font.roboto_medium)
                    ),
                    fontWeight = FontWeight.Bold
                )
                // fillMaxWidth comes after the padding, so the description takes the row's
                // remaining width. Long text wraps within that space, and the 16dp end padding
                // keeps it off the card edge. The nullable description goes through orNoData
                // before it is displayed.
                Text(
                    modifier = Modifier.padding(start = 24.dp, end = 16.dp).fillMaxWidth(),
                    text = description.orNoData(),
                    color = colorResource(id = R.color.blue2),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.roboto_medium)
                    ),
                    textAlign = TextAlign.Start
                )
            }
            StatsCardSummary(statSummary)
            // The row is centered within the column, and muteClickable wraps the whole row, so
            // tapping either the text or the arrow calls navigationClick.
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally).muteClickable(navigationClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The 16dp vertical padding on the link text sets the tappable row's height.
                OneLine(pinkLink, R.string.stats_show_details_piq, Modifier.padding(vertical = 16.dp))
                Image(
                    modifier = Modifier.padding(start = 8.dp),
                    painter = painterResource(R.drawable.ic_icon_arrow_right_magenta),
                    contentDescription = null,
                )
            }
        }
    }
}
