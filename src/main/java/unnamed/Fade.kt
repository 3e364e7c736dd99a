/*
 * Draws fade overlays on the edges of a scrollable element, sized by how far its ScrollState sits
 * from each end. Both modifiers use composed so the theme surface color can be read when no
 * edgeColor is given. They then draw the content and paint gradient rectangles over it. Each fade
 * grows with scroll distance from its end, up to length.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.unit.Dp

// Fades the left and right edges into edgeColor (or the surface color) as far as content is scrolled past them.
fun Modifier.horizontalFadingEdge(
    scrollState: ScrollState,
    length: Dp,
    edgeColor: Color? = null,
) =
    composed(
        debugInspectorInfo {
            name = "length"
            value = length
        }
    ) {
        // The theme is read during composition, and the drawing block uses the color resolved
        // here.
        val color = edgeColor ?: MaterialTheme.colors.surface
        drawWithContent {
            val lengthPx = length.toPx()
            val fractionShowing = scrollState.value / lengthPx
            val remainingValue = scrollState.maxValue - scrollState.value
            val remainingFraction = remainingValue / lengthPx
            // Capping the fraction at 1 makes each part equal min(scrolled pixels, lengthPx): with
            // length 16.dp at density 2 (32px), value 10 gives a 10px left fade and value 100
            // gives 32px, while value 0 or a value at maxValue gives a zero-width fade.
            val leftPart = minOf(fractionShowing, 1f) * lengthPx
            val rightPart = minOf(remainingFraction, 1f) * lengthPx
            // Content is drawn first so the gradients paint on top of it.
            drawContent()
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(color, Color.Transparent),
                    startX = 0f,
                    endX = leftPart
                ),
                size = Size(leftPart, size.height)
            )
            // With no size given, the rectangle spans from topLeft to the bottom-right corner, so
            // its width is rightPart.
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, color),
                    startX = size.width - rightPart,
                    endX = size.width
                ),
                topLeft = Offset(x = size.width - rightPart, y = 0f)
            )
        }
    }

// Fades the top and bottom edges into edgeColor (or the surface color) as far as content is scrolled past them.
fun Modifier.verticalFadingEdge(
    scrollState: ScrollState,
    length: Dp,
    edgeColor: Color? = null,
) =
    composed(
        debugInspectorInfo {
            name = "length"
            value = length
        }
    ) {
        val color = edgeColor ?: MaterialTheme.colors.surface
        drawWithContent {
            val lengthPx = length.toPx()
            val showing = scrollState.value / lengthPx
            val remaining = (scrollState.maxValue - scrollState.value) / lengthPx
            // As in the horizontal version, topPart equals min(scrolled pixels, lengthPx).
            val topPart = minOf(showing, 1f) * lengthPx
            val bottomPart = minOf(remaining, 1f) * lengthPx
            drawContent()
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(color, Color.Transparent),
                    startY = 0f,
                    endY = topPart
                ),
                size = Size(size.width, topPart)
            )
            // The default size runs from topLeft to the bottom edge, so the height is bottomPart.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, color),
                    startY = size.height - bottomPart,
                    endY = size.height
                ),
                topLeft = Offset(x = 0f, y = size.height - bottomPart)
            )
        }
    }
