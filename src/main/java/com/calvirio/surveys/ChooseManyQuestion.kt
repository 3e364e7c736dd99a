/*
 * Multi-choice question that hands its builder straight to the Question constructor.
 */
package com.calvirio.surveys

class ChooseManyQuestion(
    builder: ChooseManyQuestionBuilder
) : Question(builder)
