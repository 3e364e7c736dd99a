/*
 * Maps a resource to its SupportPhone entry. It falls back to an empty string when asSuccess()
 * gives null or the key is absent.
 */
package com.calvirio.home

import androidx.arch.core.util.Function
import com.calvirio.network.Resource
import com.calvirio.network.asSuccess

public class PhoneNumberMapper : Function<Resource<Map<String, String>>, String> {
    override fun apply(it: Resource<Map<String, String>>): String = it.asSuccess()?.get("SupportPhone") ?: ""
}
