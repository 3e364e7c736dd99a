/*
 * Fetches country configuration as an array of name/value entries and flattens it into a map. The
 * map is posted to the returned LiveData and also stored in CountryConfigurationRepository. The
 * LiveData starts as Loading and is returned before the request completes. Errors reach only the
 * returned LiveData.
 */
package com.calvirio.network.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class CountryConfigurationApi {
    companion object {
        @JvmStatic
        fun getCountryConfiguration(): LiveData<Resource<Map<String, String>>> {
            // Convert array of CountryConfig to map of name/value pairs to make it easier to consume
            val data: MutableLiveData<Resource<Map<String, String>>> = MutableLiveData(Resource.Loading)
            // The body is parsed as an array of CountryConfig.
            ZimmerRequest(Array<CountryConfig>::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<Array<CountryConfig>> {
                    override fun onResponse(response: Array<CountryConfig>) {
                        val configMap = mutableMapOf<String, String>()
                        // Duplicate names keep the last value: entries a=1 then a=2 give {a=2}.
                        response.forEach {
                            configMap[it.name] = it.value
                        }
                        data.postValue(Resource.Success(configMap))
                        // The repository sets its value directly, so this callback must run on the
                        // main thread.
                        CountryConfigurationRepository.setCountryConfig(configMap)
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }
                })
                .get("config/country-configuration")

            return data
        }
    }
}
