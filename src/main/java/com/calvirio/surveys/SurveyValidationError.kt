/*
 * Pairs a question id with the id of an answer that failed validation.
 */
package com.calvirio.surveys

data class SurveyValidationError(val questionId: Int, val answerId: Int)
