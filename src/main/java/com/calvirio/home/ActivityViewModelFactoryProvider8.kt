/*
 * Zero-argument function that resolves the host activity's default ViewModel factory at call time,
 * not at construction.
 */
package com.calvirio.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class ActivityViewModelFactoryProvider8(private val fragment: Fragment) :
    Lambda<ViewModelProvider.Factory>(0), ()-> ViewModelProvider.Factory  {
    override fun invoke(): ViewModelProvider.Factory {
        // Calling this before attachment throws IllegalStateException from requireActivity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
