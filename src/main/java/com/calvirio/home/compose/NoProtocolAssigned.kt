/*
 * Draws a full-width grey panel with a centred icon, a bold title and a body text, and adds an
 * outlined button when notifications are off. The notificationsEnabled flag picks the default body
 * text and decides whether the button appears. A caller-supplied body resource replaces that
 * default text but does not affect the button. The two previews render the panel in each
 * notification state on a white background.
 */
package com.calvirio.home.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import com.calvirio.utils.notificationIntent
import com.calvirio.widgets.compose.OneLine
import com.calvirio.widgets.compose.Text
import com.calvirio.widgets.compose.default
import com.calvirio.widgets.compose.pinkLink

/**
 * With notificationsEnabled true the button is left out and the body falls back to
 * home_receive_notification_text.
 */
@Preview(showBackground = true)
@Composable
fun PreviewNoProtocolAssignedNotificationsEnabled() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(background = Color.White),
        content = {
            NoProtocolAssigned(notificationsEnabled = true)
        }
    )
}

/**
 * With notificationsEnabled false the panel shows home_enable_notifications_text and the button.
 */
@Preview(showBackground = true)
@Composable
fun PreviewNoProtocolAssignedNotificationsDisabled() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(background = Color.White),
        content = {
            NoProtocolAssigned(notificationsEnabled = false)
        }
    )
}

/**
 * A non-null body wins over both defaults, so body = X with notificationsEnabled = false shows X
 * and still shows the button.
 */
@Composable
fun NoProtocolAssigned(
    modifier: Modifier = Modifier,
    notificationsEnabled: Boolean = true,
    @StringRes body: Int? = null,
) {
    // The caller's modifier comes first, so its padding or size is applied outside the grey
    // background.
    Column(
        modifier = modifier
            .background(color = colorResource(R.color.grey1))
            .fillMaxWidth()
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.ic_icon_doctors),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 24.dp)
                .align(CenterHorizontally)
        )
        // The horizontal padding is applied before fillMaxWidth, so the title wraps within the
        // parent width minus 64dp.
        Text(
            text = stringResource(R.string.home_care_pathway_not_assigned),
            modifier = Modifier
                .align(CenterHorizontally)
                .padding(top = 24.dp)
                .padding(horizontal = 32.dp)
                .fillMaxWidth(),
            color = colorResource(R.color.teal_dark),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily(Font(R.font.roboto_medium)),
            textAlign = TextAlign.Center,
        )
        // The body comes from the given resource if there is one, and otherwise from the
        // notification state.
        default.Text(
            text = body ?: if (notificationsEnabled) R.string.home_receive_notification_text else R.string.home_enable_notifications_text,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(20.dp)
                .padding(top = 16.dp),
            color = colorResource(R.color.grey6)
        )
        // Offer a shortcut to the notification settings while notifications are off
        if (notificationsEnabled.not()) {
            // The context is read during composition because a composition local can't be read
            // inside the non-composable onClick lambda.
            val context = LocalContext.current
            // A click starts the activity for the intent returned by context.notificationIntent().
            // The 54dp side padding comes before fillMaxWidth, so the button spans the width minus
            // 108dp.
            OutlinedButton(
                onClick = {
                    context.startActivity(context.notificationIntent())
                },
                modifier = Modifier
                    .padding(horizontal = 54.dp, vertical = 20.dp)
                    .fillMaxWidth()
                    .align(CenterHorizontally),
                shape = RoundedCornerShape(48.dp),
                border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0xFFB41E8E)),
                colors = ButtonDefaults.outlinedButtonColors(
                    backgroundColor = androidx.compose.ui.graphics.Color.Transparent,
                ),
            ) {
                pinkLink.OneLine(
                    R.string.home_enable_button
                )
            }
        }
    }
}
