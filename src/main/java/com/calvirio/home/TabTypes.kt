/*
 * Names five tab kinds, with ordinals following declaration order: HOME is 0 and SETTINGS is 4.
 */
package com.calvirio.home

enum class TabTypes {
    HOME,
    STATS,
    EDUCATION,
    MESSAGES,
    SETTINGS
}
