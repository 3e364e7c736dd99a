/*
 * Selects which phase of education events the list fragment shows.
 */
package com.calvirio.education

enum class EducationListType {
    PRESURGERY,
    POSTSURGERY
}
