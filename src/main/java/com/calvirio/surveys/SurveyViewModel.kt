package com.calvirio.surveys

/**
 * Sentinel strings; a typed answer equal to either one cannot be told apart from them.
 */
const val MISSING_VALUE = "__missing__"
const val NEW_RELIC_SURVEY_ID_KEY = "Survey.Id"
const val NEW_RELIC_SURVEY_NAME_KEY = "Survey.Name"
const val VALIDATION_FAILED_VALUE = "__validation_failed__"
