package com.calvirio.surveys

/*
Only one item per question
 */
class ChooseOneQuestion(builder: ChooseOneQuestionBuilder) : Question(builder)
