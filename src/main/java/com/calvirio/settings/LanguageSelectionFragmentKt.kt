/*
 * Argument keys and the result code shared by the language selection screen and its callers.
 */
package com.calvirio.settings

const val LANGUAGE_SELECTION_RECREATE_ON_CHANGE = "com.calvirio.settings.language.recreate_on_change"
const val LANGUAGE_SELECTION_LOAD_LANGUAGES = "com.calvirio.settings.language.load_languages"
const val CHANGED_LANGUAGE_CODE = 300
