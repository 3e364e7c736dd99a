/*
 * Previews each button inside a default MaterialTheme with empty click handlers, so the Material
 * button picks up the theme's colors and shapes.
 */
@file:JvmName("ButtonKt")

package com.calvirio.widgets.compose

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.calvirio.R

@Preview
@Composable
fun PreviewButtonBlue() {
    MaterialTheme {
        Button.Blue(
            textResource = R.string.login_button_send_otp,
            onClick = {}
        )
    }
}

@Preview
@Composable
fun PreviewButtonClose() {
    MaterialTheme { Button.Close(onClick = {}) }
}

@Preview
@Composable
fun PreviewButtonBack() {
    MaterialTheme { Button.Back(onClick = {}) }
}
