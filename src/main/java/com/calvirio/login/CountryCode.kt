/*
 * Holds one country entry's abbr, flag, name and code strings as a data class.
 */
package com.calvirio.login

data class CountryCode(val abbr: String, val flag: String, val name: String, val code: String)
