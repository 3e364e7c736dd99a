/*
 * Exposes a composable lambda that wraps NoProtocolAssigned in AppCompatTheme, so its Compose
 * styling follows the hosting AppCompat theme, showing the education message with 24 dp padding.
 */
package com.calvirio.education

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.R
import com.calvirio.home.compose.NoProtocolAssigned

/** Content shown when no education protocol is assigned. */
internal val noEducationContent: @Composable () -> Unit = {
    AppCompatTheme {
        NoProtocolAssigned(Modifier.padding(24.dp), true, R.string.home_no_education)
    }
}
