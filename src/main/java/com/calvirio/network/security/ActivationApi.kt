/*
 * Wraps two activation-code endpoints as LiveData that starts as Loading and later gets Success or
 * Error, posted from request callbacks. The validate call takes a requestId, such as the one from
 * a send response, plus the code the user entered. Validation needs a device token from
 * DeviceIdRepository before any request goes out, and on success stores the returned jwt with
 * EncryptedPreferences. Both requests are sent without retries and carry the country code header.
 */
package com.calvirio.network.security

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.login.PreambleManager
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.PackageHelper

/**
 * Methods to get activation codes and validate activation codes.
 */
class ActivationApi {
  companion object {
    /**
     * Post an activation code send request.
     *
     * @return LiveData of their response, loading, or error data.
     */
    @JvmStatic
    fun postActivationCodeSend(request: ActivationCodeSendRequest): LiveData<Resource<ActivationCodeSendResponse>> {
      // Starting as Loading lets observers react at once; postValue works from any thread, so the
      // callbacks need not run on the main thread.
      val data = MutableLiveData<Resource<ActivationCodeSendResponse>>(Resource.Loading)
      ZimmerRequest(ActivationCodeSendResponse::class.java, ActivationCodeSendResponse::class.java)
        .setListener(object : ZimmerRequest.Listener<ActivationCodeSendResponse> {
          override fun onResponse(response: ActivationCodeSendResponse) {
            data.postValue(Resource.Success(response))
          }
        })
        .setErrorListener(object : ZimmerRequest.ErrorListener<ActivationCodeSendResponse> {
          override fun onErrorResponse(error: ZimmerError<ActivationCodeSendResponse>) {
            data.postValue(Resource.Error(error))
          }
        })
        .setBody(request)
        .setHeaders(PreambleManager.getCountryCodeHeader())
        .noRetry()
        .apply {
          // if we are using a "device_or_ip" mode then we *should* have an auth token as well.
          if (request.mode != "device_or_ip") noAuth()
        }
        .post("security/activation-code:send")
      // Returned before the request completes; the result arrives later through the callbacks.
      return data
    }

    /**
     * Post an activation code validation.
     *
     * @returns LiveData of their response, loading, or error data.
     */
    @JvmStatic
    fun postActivationCodeValidate(securityCode: String, requestId: String): LiveData<Resource<ActivationCodeValidateResponse>> {
      val data = MutableLiveData<Resource<ActivationCodeValidateResponse>>(Resource.Loading)
      // If the token LiveData holds no value yet, request stays null and no network call is made.
      val request = DeviceIdRepository.getFcmToken().value?.let { deviceId ->
        val model = Build.MODEL
        val appVersion = PackageHelper.getVersionName()
        val deviceInfo = ActivationCodeDeviceInfo(model, deviceId, appVersion)
        ActivationCodeValidateRequest(requestId, securityCode, deviceInfo)
      }
      if (request != null) {
        // Error bodies are parsed as Any here, while the send call parses them as its response
        // class.
        ZimmerRequest(ActivationCodeValidateResponse::class.java, Any::class.java)
          .setListener(object : ZimmerRequest.Listener<ActivationCodeValidateResponse> {
            override fun onResponse(response: ActivationCodeValidateResponse) {
              // Success is reported only when the jwt is stored; a false return from setAuth posts
              // error code -7 even though the server accepted the code.
              if (EncryptedPreferences.setAuth(response.jwt)) {
                data.postValue(Resource.Success(response))
              } else {
                data.postValue(Resource.Error(ZimmerError(-7)))
              }
            }
          })
          .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
            override fun onErrorResponse(error: ZimmerError<Any>) {
              data.postValue(Resource.Error(error))
            }
          })
          .setBody(request)
          .noRetry()
          .noAuth()
          .setHeaders(PreambleManager.getCountryCodeHeader())
          .post("security/activation-code:validate")
      } else {
        // Posted instead of a request when no token is available, so observers still leave
        // Loading.
        data.postValue(Resource.Error(ZimmerError(-1, "No deviceId found")))
      }
      return data
    }
  }
}
