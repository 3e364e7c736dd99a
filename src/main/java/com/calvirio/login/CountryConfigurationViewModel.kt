/*
 * Exposes the country configuration as LiveData. It emits the repository's cached value once if
 * one is present, and otherwise forwards the API's LiveData as its source.
 */
package com.calvirio.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.calvirio.network.Resource
import com.calvirio.network.config.CountryConfigurationApi
import com.calvirio.network.config.CountryConfigurationRepository

class CountryConfigurationViewModel : ViewModel() {
    // Cached configuration if present, otherwise fetched from the API
    val countryConfig: LiveData<Resource<Map<String, String>>> = liveData {
        CountryConfigurationRepository.countryConfig.value.let { config ->
            config?.let { emit(it) } ?: emitSource(CountryConfigurationApi.getCountryConfiguration())
        }
    }
}
