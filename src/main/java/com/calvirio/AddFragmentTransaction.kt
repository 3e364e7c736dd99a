package com.calvirio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * Adds provided fragment to the fragment container.
 */
internal class AddFragmentTransaction(private val fragment: Fragment) : (FragmentTransaction) -> Unit {
    /**
     * Tag is the simple class name, so fragments of the same class share one tag.
     */
    override fun invoke(it: FragmentTransaction) {
        // 2131362178 is the fragment container view id
        it.add(2131362178, fragment, fragment::class.simpleName)
    }
}
