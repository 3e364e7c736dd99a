/*
 * Holds one exercise's fields as nullable strings and sorts exercises by completion state, then by
 * sequence.
 */
package com.calvirio.routines

data class Exercise(
    var id: String? = null,
    var contentId: String? = null,
    var exercise: String? = null,
    var reps: String? = null,
    var thumbnailUrl: String? = null,
    var url: String? = null,
    var completed: String? = null,
    var completedReps: String? = null,
    var tick: String? = null,
    var sequence: String = "0",
    var unit: String? = null
) : Comparable<Exercise> {

    override fun compareTo(other: Exercise): Int {
        // A missing completion state is compared as "0"
        val value = completed?.compareTo(other.completed ?: "0")
            ?: "0".compareTo(other.completed ?: "0")
        // Both keys compare as text, so completed "0" sorts before "1" and sequence "10" sorts
        // before "9".
        return if (value == 0) {
            sequence.compareTo(other.sequence)
        } else {
            value
        }
    }
}
