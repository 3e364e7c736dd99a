/*
 * Stores a value in a fragment's arguments Bundle under one key and reads it back through a
 * Parcelable property delegate, so prepareArguments must run before the property is first read.
 */
package com.calvirio.utils

import android.os.Parcelable

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ArgumentsDelegate<T : Parcelable>(private val key: String = ARGUMENTS) :
    ReadOnlyProperty<Fragment, T> {

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // Throws if the fragment has no arguments or the key holds no Parcelable.
        return thisRef.requireArguments().getParcelable(key)!!
    }

    companion object {

        private const val ARGUMENTS = "arguments"

        fun <T> Fragment.prepareArguments(value: T, key: String = ARGUMENTS) {
            // Replaces the whole arguments Bundle rather than adding to it.
            arguments = bundleOf(key to value)
        }
    }
}
