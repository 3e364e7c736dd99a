/*
 * Provides three reusable Compose buttons: a rounded Material button that shows a string resource
 * in a shared text style, and close and back icon buttons. The close and back buttons use the same
 * clickable-box layout and differ only in their drawable. Callers pass a click handler and may
 * pass an outer modifier, to which each button adds its own padding or size rules.
 */
@file:JvmName("ButtonPreviewLambdasKt")

package com.calvirio.widgets.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button as MaterialButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvirio.R

object Button {
    /**
     * Label style used by Blue: 18sp Roboto Medium from the app font resources, centered.
     */
    val Default = TextStyle(
        fontSize = 18.sp,
        fontFamily = FontFamily(Font(R.font.roboto_medium)),
        textAlign = TextAlign.Center
    )

    @Composable
    fun Blue(@StringRes textResource: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
        MaterialButton(
            onClick = onClick,
            modifier = modifier.padding(16.dp),
            shape = RoundedCornerShape(48.dp)
        ) {
            OneLine(
                Default,
                textResource,
                Modifier.padding(8.dp)
            )
        }
    }

    @Composable
    fun Close(modifier: Modifier = Modifier, onClick: () -> Unit) {
        Box(
            modifier = modifier
                .defaultMinSize(minWidth = 48.dp)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null
            )
        }
    }

    @Composable
    fun Back(modifier: Modifier = Modifier, onClick: () -> Unit) {
        Box(
            modifier = modifier
                .defaultMinSize(minWidth = 48.dp)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            // Same layout as Close; only the drawable differs.
            Image(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                painter = painterResource(R.drawable.ic_icon_arrow_back),
                contentDescription = null
            )
        }
    }
}

/**
 * Renders each button once with a fixed label and a click handler that does nothing.
 */
private val lambda1: @Composable () -> Unit = {
    Button.Blue(
        textResource = R.string.activate_continue_text,
        onClick = {},
    )
}


private val lambda2: @Composable () -> Unit = {
    Button.Close(
        onClick = {},
    )
}


private val lambda3: @Composable () -> Unit = {
    Button.Back(
        onClick = {},
    )
}
