/*
 * Survey answer values: two fixed sentinel strings mark missing and invalid answers, alongside
 * plain and id-tagged values.
 */
package com.calvirio.surveys

sealed class Answer (val value: String?) {
    object Missing : Answer("__missing__")
    object Invalid : Answer("__validation_failed__")

    class Simple(value: String? = null) : Answer(value)

    class Nested(val id: Int, value: String? = null) : Answer(value)
}
