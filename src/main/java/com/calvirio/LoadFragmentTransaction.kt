package com.calvirio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * Replaces current fragment by provided fragment.
 *
 * @param addToStack if `true`, the transaction is added to the back stack, tagged with the [fragment] class name.
 * if `false`, the transaction is not added to back stack.
 */
internal class LoadFragmentTransaction(
        private val fragment: Fragment,
        private val addToStack: Boolean
) : (FragmentTransaction) -> Unit {
    override fun invoke(it: FragmentTransaction) {
        // 2131362178 is the fragment container view id
        it.replace(2131362178, fragment, fragment::class.simpleName)
        // The entry is named with the simple class name, so popBackStack can target it by that
        // name. Without it, back cannot return to the replaced fragment.
        if (addToStack) {
            it.addToBackStack(fragment::class.simpleName)
        }
    }
}
