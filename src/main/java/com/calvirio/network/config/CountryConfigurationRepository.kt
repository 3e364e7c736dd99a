/*
 * Holds the latest country configuration map in shared LiveData that any observer can read.
 */
package com.calvirio.network.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource

class CountryConfigurationRepository {
    companion object {

        private val mutableCountryConfig: MutableLiveData<Resource<Map<String, String>>> = MutableLiveData()
        @JvmStatic
        val countryConfig: LiveData<Resource<Map<String, String>>> = mutableCountryConfig

        fun setCountryConfig(configMap: Map<String, String>) {
            // This uses setValue, so callers must be on the main thread.
            mutableCountryConfig.value = Resource.Success(configMap)
        }

        fun clear() {
            // Null, not Loading, marks that no config is held.
            mutableCountryConfig.value = null
        }
    }
}
