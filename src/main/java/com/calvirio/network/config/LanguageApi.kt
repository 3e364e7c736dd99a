/*
 * Wraps two config requests: listing the languages and setting the chosen language. Each returns
 * LiveData immediately, posts Loading, then posts Success or Error from the request listeners.
 */
package com.calvirio.network.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class LanguageApi {
    companion object {
        @JvmStatic
        fun getLanguages(): LiveData<Resource<LanguageResult>> {
            val data: MutableLiveData<Resource<LanguageResult>> = MutableLiveData()
            // postValue may merge Loading with a quick result, so observers might never see
            // Loading.
            data.postValue(Resource.Loading)
            return ZimmerRequest(LanguageResult::class.java, Any::class.java)
                    .setListener(object : ZimmerRequest.Listener<LanguageResult> {
                        override fun onResponse(response: LanguageResult) {
                            data.postValue(Resource.Success(response))
                        }
                    })
                    .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                        override fun onErrorResponse(error: ZimmerError<Any>) {
                            data.postValue(Resource.Error(error))
                        }
                    }).setApiVersion("/v2/1/")
                    .get("config/languages")
                    .let {
                        data
                    }
        }

        /**
         * Sends the locale id with PUT. The response is not parsed into a model and is passed on
         * as Any.
         */
        @JvmStatic
        fun setLanguage(localeId: Int): LiveData<Resource<Any>> {
            val data: MutableLiveData<Resource<Any>> = MutableLiveData()
            data.postValue(Resource.Loading)
            return ZimmerRequest(Any::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<Any> {
                    override fun onResponse(response: Any) {
                        data.postValue(Resource.Success(response))
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }
                }).setBody(LanguagePost(localeId))
                .put("config/language")
                .let {
                    // The value from put is dropped, and the caller gets the LiveData instead.
                    data
                }
        }
    }
}
