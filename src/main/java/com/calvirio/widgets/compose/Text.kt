/*
 * Shared text styles and wrappers around Material Text that take a string resource id. The plain
 * and one-line forms resolve the string and apply the style. The TextStyle receiver forms let a
 * call read style.Text(id). Material Text uses its color argument only when it is specified, so
 * Color.Unspecified leaves the style's color showing.
 */
package com.calvirio.widgets.compose

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calvirio.R
import androidx.compose.material.Text as MaterialText

/**
 * Text styles shared by the compose screens.
 */
val default = TextStyle(fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.roboto_regular)))
/**
 * The name Kotlin code uses; h2 below is the alias for Java.
 */
val H2 = TextStyle(fontSize = 20.sp, fontFamily = FontFamily(Font(R.font.roboto_medium)))
/**
 * JvmField exposes the same object to Java as a static field named h2.
 */
@JvmField val h2 = H2
/**
 * The style's fixed color shows wherever a caller leaves color unspecified.
 */
val pinkLink = TextStyle(fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.roboto_medium)), color = Color(0xFFB41E8E))

/**
 * A string resource in the given style; an unspecified color keeps the style's color.
 */
@Composable
fun Text(style: TextStyle, @StringRes text: Int, modifier: Modifier = Modifier, color: Color = Color.Unspecified, textAlign: TextAlign? = null) =
    MaterialText(stringResource(text), modifier, color, textAlign = textAlign, style = style)

/**
 * Like [Text], on a single line that ends in an ellipsis when it does not fit.
 */
@Composable
fun OneLine(style: TextStyle, @StringRes text: Int, modifier: Modifier = Modifier, color: Color = Color.Unspecified, textAlign: TextAlign? = null) =
    MaterialText(stringResource(text), modifier, color, textAlign = textAlign, overflow = TextOverflow.Ellipsis, maxLines = 1, style = style)

/**
 * Needs its own JVM name: the receiver compiles to a first parameter, which gives the same JVM
 * signature as the top-level Text.
 */
@JvmName("textInStyle")
@Composable
fun TextStyle.Text(@StringRes text: Int, modifier: Modifier = Modifier, color: Color = Color.Unspecified, textAlign: TextAlign? = null) =
    Text(this, text, modifier, color, textAlign)

/**
 * Renamed for the same clash, with the top-level OneLine.
 */
@JvmName("oneLineInStyle")
@Composable
fun TextStyle.OneLine(@StringRes text: Int, modifier: Modifier = Modifier, color: Color = Color.Unspecified, textAlign: TextAlign? = null) =
    OneLine(this, text, modifier, color, textAlign)
