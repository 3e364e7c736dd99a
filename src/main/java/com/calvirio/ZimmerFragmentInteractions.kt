/*
 * Single-method contract for a component that reacts to a submit action.
 */
package com.calvirio

interface ZimmerFragmentInteractions {
    fun onSubmit()
}
