/*
 * Sends login, preamble and logout requests through ZimmerRequest and reports each outcome as a
 * Resource. Login and logout report through returned LiveData that starts as Loading, while
 * preamble reports through a callback. Login stores credentials and the JWT in
 * EncryptedPreferences. An incomplete response or a failed setAuth goes to loginError, which wipes
 * preferences and several repositories. Logout resets preferences locally, keeping login and
 * device settings, before the server call is sent.
 */
package com.calvirio.network.login

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.ZimmerApplication
import com.calvirio.login.PreambleManager
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.network.config.CountryConfigurationRepository
import com.calvirio.network.patient.AlertApi
import com.calvirio.network.patient.PatientConfigRepository
import com.calvirio.repository.PatientRepository
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.PackageHelper
import java.util.Date
import java.util.TimeZone

class LoginApi {

    companion object {

        @JvmStatic
        fun login(username: String, password: String, deviceId: String): LiveData<Resource<LoginResponse>> {
            val data = MutableLiveData<Resource<LoginResponse>>(Resource.Loading)

            // The third argument is the current UTC offset in whole hours, truncated: at +5:30,
            // 19,800,000 ms / 3,600,000 gives 5. Build.MODEL fills both model fields, Build.DEVICE
            // fills the model id, and deviceId is sent as vendorId.
            val loginRequest = LoginRequest(username, password,
                    TimeZone.getDefault().getOffset(Date().time) / (1000 * 60 * 60),
                    DeviceInfo(
                            Build.MODEL,
                            Build.MODEL,
                            Build.DEVICE,
                            Build.MANUFACTURER,
                            deviceId,
                            (PackageHelper.getVersionName()),
                            "android",
                            Build.VERSION.SDK_INT.toString(),
                            listOf(DeviceProperties("ScreenWidth", ZimmerApplication.app.resources.configuration.screenWidthDp.toString()))
                    ))

            // Sent without auth and without retry, with the country code header, and 403 responses
            // are kept out of the log.
            ZimmerRequest(LoginResponse::class.java, LoginResponse::class.java)
                    .setListener(object : ZimmerRequest.Listener<LoginResponse> {
                        override fun onResponse(response: LoginResponse) {
                            // Check if login was successful, it should have JWT token and UserId
                            if ((response.jwt.isNotEmpty() && response.userId.isNotEmpty())) {
                                val preferences = EncryptedPreferences.getSharedPreferences()
                                val editor = preferences.edit()

                                // An absent stored username reads as empty, so a first login
                                // always counts as a changed username.
                                val lastUsername = preferences.getString("key_username", "") ?: ""

                                // if the username changed, clear out preferences
                                if (username != lastUsername) {
                                    editor.clear().putString("key_password", password)
                                    // A username containing @ and ending in .com is not saved, so
                                    // the next login again reads an empty stored username and
                                    // clears preferences again.
                                    if (!username.matches(".*@.*\\.com".toRegex()))
                                        editor.putString("key_username", username)
                                    editor.commit()
                                }

                                // The login only counts if storing the JWT succeeds; a false
                                // result turns a complete response into error -7 and a full wipe.
                                val authSet = EncryptedPreferences.setAuth(response.jwt)
                                // The password is written again on the same editor, so it is
                                // stored even when the username was unchanged and no clear
                                // happened.
                                if (authSet) {
                                    //logged in
                                    editor.putString("key_password", password).commit()

                                    data.postValue(Resource.Success(response))
                                } else {
                                    loginError(data, -7)
                                }
                            } else {
                                // Reached when jwt or userId is empty.
                                loginError(data, -6)
                            }
                        }
                    })
                    .setErrorListener(object : ZimmerRequest.ErrorListener<LoginResponse> {
                        override fun onErrorResponse(error: ZimmerError<LoginResponse>) {
                            // Request errors are posted as they are, without the wipe that
                            // loginError performs.
                            data.postValue(Resource.Error(error))
                        }
                    })
                    .setApiVersion("/v2/3/")
                    .setHeaders(PreambleManager.getCountryCodeHeader())
                    .noRetry()
                    .noAuth()
                    .excludeFromLog(listOf(403))
                    .setBody(loginRequest)
                    .post("login/login")

            return data
        }

        /**
         * Removes all stored preferences, including the saved username and password, and clears
         * patient, country, patient-config and user-policy state before posting an error with the
         * given code.
         */
        internal fun loginError(data: MutableLiveData<Resource<LoginResponse>>, errorCode: Int) {
            //delete information from preferences
            EncryptedPreferences.getSharedPreferences().edit().clear().commit()
            PatientRepository.clear()
            CountryConfigurationRepository.clear()
            PatientConfigRepository.clear()
            UserPolicyManager.clear()
            AlertApi.dismissed = false
            data.postValue(Resource.Error(ZimmerError<LoginResponse>(errorCode)))
        }

        /**
         * Calls back with Loading synchronously before sending, then once with Success or Error;
         * the result goes to the callback, not to LiveData.
         */
        fun preamble(callback: (Resource<PreambleResponse>) -> Unit) {
            callback(Resource.Loading)
            // Sent without auth and without retry, but unlike login, no API version or country
            // code header is set here.
            ZimmerRequest(PreambleResponse::class.java, Any::class.java)
                    .setListener(object : ZimmerRequest.Listener<PreambleResponse> {
                        override fun onResponse(response: PreambleResponse) {
                            callback(Resource.Success(response))
                        }
                    })
                    .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                        override fun onErrorResponse(error: ZimmerError<Any>) {
                            callback(Resource.Error(error))
                        }
                    })
                    .noAuth()
                    .noRetry()
                    .get("login/preamble")


        }

        @JvmStatic
        fun logout(): LiveData<Resource<LogoutResponse>> {
            val data = MutableLiveData<Resource<LogoutResponse>>(Resource.Loading)

            // keep the login and device settings, drop everything else
            val preferences = EncryptedPreferences.getSharedPreferences()
            // These values are read before the clear below, since afterwards these keys would
            // return their defaults.
            val username = preferences.getString("key_username", "") ?: ""
            val password = preferences.getString("key_password", "") ?: ""
            val usePasscode = preferences.getBoolean("key_use_passcode", false)
            val useBiometric = preferences.getBoolean("key_biometric", false)
            val deniedHealth = preferences.getBoolean("key_denied_health_access", false)
            val lastVisibleHiddenVideoVisit = preferences.getInt("key_last_hidden_video_visit", -1)
            // The cleared editor is committed, then reused to write the snapshot back; an empty
            // username or password is skipped, while the flags and the video-visit value, default
            // -1, are always rewritten.
            val editor = preferences.edit().clear()
            editor.commit()
            if (username.isNotEmpty()) {
                editor.putString("key_username", username)
            }
            if (password.isNotEmpty()) {
                editor.putString("key_password", password)
            }
            editor.putBoolean("key_use_passcode", usePasscode)
            editor.putBoolean("key_biometric", useBiometric)
            editor.putBoolean("key_denied_health_access", deniedHealth)
            editor.putInt("key_last_hidden_video_visit", lastVisibleHiddenVideoVisit)
            editor.commit()
            // Preferences are already reset before this request, so the device is logged out even
            // if the call fails; noAuth() is not called here.
            ZimmerRequest(LogoutResponse::class.java, Any::class.java)
                    .setListener(object : ZimmerRequest.Listener<LogoutResponse> {
                        override fun onResponse(response: LogoutResponse) {
                            data.postValue(Resource.Success(response))
                        }
                    })
                    .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                        override fun onErrorResponse(error: ZimmerError<Any>) {
                            data.postValue(Resource.Error(error))
                        }
                    }).post("login/logout")

            return data
        }
    }
}
