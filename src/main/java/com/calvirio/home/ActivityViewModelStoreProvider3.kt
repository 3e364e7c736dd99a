/*
 * Zero-argument function giving the host activity's ViewModelStore, looked up on every call.
 */
package com.calvirio.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class ActivityViewModelStoreProvider3(private val fragment: Fragment) :
    Lambda<ViewModelStore>(0),()->ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Throws IllegalStateException when invoked before the fragment is attached.
        return fragment.requireActivity().viewModelStore
    }
}
