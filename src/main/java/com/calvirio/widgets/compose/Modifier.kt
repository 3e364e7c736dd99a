/*
 * Adds a Modifier extension that makes an element react to clicks while drawing no ripple or other
 * press feedback.
 */
package com.calvirio.widgets.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.debugInspectorInfo

// Clickable without any visual indication.
fun Modifier.muteClickable(onClick: () -> Unit): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "muteClickable"
        properties["onClick"] = onClick
    },
) {
    // Remembering the source keeps one instance across recompositions, so clickable is not handed
    // a new source each time.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    // Passing a null indication suppresses the visual press effect, while clicks still reach
    // onClick.
    Modifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
