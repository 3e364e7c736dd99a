/*
 * Wraps the removal of one fragment as a transaction step, run inside a fragment-manager commit
 * block.
 */
package com.calvirio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * Removes provided fragment.
 */
internal class RemoveFragmentTransaction(private val fragment: Fragment) : (FragmentTransaction) -> Unit {
    override fun invoke(it: FragmentTransaction) {
        it.remove(fragment)
    }
}
