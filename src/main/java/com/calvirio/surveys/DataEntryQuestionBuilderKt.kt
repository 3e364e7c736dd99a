@file:JvmName("DataEntryQuestionBuilderKt")

package com.calvirio.surveys

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit

// Formats a zero-valued measure and keeps only the trailing unit word.
fun MeasureFormat.unitLabel(measureUnit: MeasureUnit): String =
    formatMeasures(Measure(0, measureUnit)).split(" ").last()

@JvmName("unitLabelOf")
fun unitLabel(format: MeasureFormat, measureUnit: MeasureUnit) = format.unitLabel(measureUnit)
