/*
 * Wraps the security portal endpoints as static calls that each return a LiveData of Resource.
 * Each method creates a MutableLiveData, posts Loading, and builds a ZimmerRequest whose success
 * and error listeners post Success or Error into that same LiveData. It then issues a GET or POST
 * and hands the LiveData back for the caller to observe. The password change also stores the new
 * password and a passcode flag in encrypted preferences before it reports success. Both validate
 * calls report a parsed response whose isValid is false as an Error rather than a Success.
 */
package com.calvirio.network.security

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.login.PreambleManager
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.getEnabled

/**
 * Security Portal API
 */
class SecurityApi {

    companion object {

        /**
         * Fetches the current username with GET security/username. No setApiVersion call is made,
         * so the path uses ZimmerRequest's default prefix, while the POST methods below pass
         * /v2/1/.
         */
        @JvmStatic
        fun getUsername(): LiveData<Resource<GetUsernameResponse>> {
            val liveData: MutableLiveData<Resource<GetUsernameResponse>> = MutableLiveData()
            // Loading is posted before the request is built, so an observer sees a pending state
            // until one of the listeners posts a result.
            liveData.postValue(Resource.Loading)

            val listener = object : ZimmerRequest.Listener<GetUsernameResponse> {
                override fun onResponse(response: GetUsernameResponse) {
                    liveData.postValue(Resource.Success(response))
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            // The first class types the success body and the second the error body; Any means
            // failures here carry an untyped payload.
            val request = ZimmerRequest(GetUsernameResponse::class.java, Any::class.java)
            request.setListener(listener).setErrorListener(errorListener)
            // Only this call and postPasswordChange attach the country code header; the username
            // update and both validate calls send none.
            request.setHeaders(PreambleManager.getCountryCodeHeader());
            request.get("security/username")
            return liveData
        }

        /**
         * POST /v2/1/security/password
         * - Change password
         * @param password New password
         */
        @JvmStatic
        fun postPasswordChange(password: String)
                : LiveData<Resource<PasswordChangeResponse>> {
            val liveData: MutableLiveData<Resource<PasswordChangeResponse>> = MutableLiveData()
            liveData.postValue(Resource.Loading)

            // The raw password is wrapped in the request body and also captured by the listener
            // below, which saves it on success.
            val requestBody = PasswordChangeRequest(password)

            val listener = object : ZimmerRequest.Listener<PasswordChangeResponse> {
                override fun onResponse(response: PasswordChangeResponse) {
                    // Update Encrypted Preferences with new password and passcode state
                    EncryptedPreferences.getSharedPreferences().edit()
                        .putBoolean(
                            "key_use_passcode",
                            getEnabled("SimplePatientPasscode")
                        )
                        .putString("key_password", password).commit()
                    // Success is posted only after commit() returns, and commit writes
                    // synchronously. An observer reacting to Success therefore reads the new
                    // password and passcode flag from preferences.
                    liveData.postValue(Resource.Success(response))
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            // A failed change posts Error only. The stored password and passcode flag are left as
            // they were, since only onResponse writes them.
            val request = ZimmerRequest(PasswordChangeResponse::class.java, Any::class.java)
            request.setListener(listener).setErrorListener(errorListener)
            request.setBody(requestBody).setApiVersion("/v2/1/")
            request.setHeaders(PreambleManager.getCountryCodeHeader());
            request.post("security/password")
            return liveData
        }

        /**
         * POST /v2/1/security/username
         * - Update username/email
         * @param username
         */
        @JvmStatic
        fun postUsername(username: String)
                : LiveData<Resource<Any>> {
            // The result is typed Resource of Any because the username update has no response
            // model; observers get whatever ZimmerRequest parsed as Any.
            val liveData: MutableLiveData<Resource<Any>> = MutableLiveData()
            liveData.postValue(Resource.Loading)

            val listener = object : ZimmerRequest.Listener<Any> {
                override fun onResponse(response: Any) {
                    liveData.postValue(Resource.Success(response))
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            val request = ZimmerRequest(Any::class.java, Any::class.java)
            request.setListener(listener).setErrorListener(errorListener)
            // Unlike the password change, a successful username update writes nothing to local
            // preferences.
            request.setBody(PostUsername(username)).setApiVersion("/v2/1/")
            request.post("security/username")
            return liveData
        }

        /**
         * POST /v2/1/security/username:validate
         * - Validate username/email
         * @param username
         */
        @JvmStatic
        fun validateUsername(username: String)
                : LiveData<Resource<UsernameValidateResponse>> {
            val liveData: MutableLiveData<Resource<UsernameValidateResponse>> = MutableLiveData()
            liveData.postValue(Resource.Loading)

            val requestBody = UsernameValidateRequest(username)

            val listener = object : ZimmerRequest.Listener<UsernameValidateResponse> {
                // An isValid of false can arrive here, in a response parsed as a success, and is
                // turned into an Error below.
                override fun onResponse(response: UsernameValidateResponse) {
                    // The response body determines whether there was a success or failure
                    if (response.isValid) {
                        liveData.postValue(Resource.Success(response))
                    } else {
                        // The code -1 is not an HTTP status. The parsed response goes in as data,
                        // so an observer of Error can read the rejection details the same way it
                        // reads a typed server error.
                        val error = ZimmerError<UsernameValidateResponse>(-1, data = response)
                        liveData.postValue(Resource.Error(error))
                    }
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<UsernameValidateResponse> {
                override fun onErrorResponse(error: ZimmerError<UsernameValidateResponse>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            // Passing the same class twice makes server error bodies parse into
            // UsernameValidateResponse too. Both failure paths then give the observer the same
            // data type.
            val request = ZimmerRequest(
                UsernameValidateResponse::class.java,
                UsernameValidateResponse::class.java
            )
            request.setListener(listener).setErrorListener(errorListener)
            request.setBody(requestBody).setApiVersion("/v2/1/")
            request.post("security/username:validate")
            return liveData
        }

        /**
         * POST /v2/1/security/password:validate
         * - Validate password
         * @param password
         */
        @JvmStatic
        fun postValidatePassword(password: String)
                : LiveData<Resource<PasswordValidateResponse>> {
            val liveData: MutableLiveData<Resource<PasswordValidateResponse>> = MutableLiveData()
            liveData.postValue(Resource.Loading)

            val requestBody = PasswordValidateRequest(password)

            val listener = object : ZimmerRequest.Listener<PasswordValidateResponse> {
                override fun onResponse(response: PasswordValidateResponse) {
                    // Works like validateUsername: isValid true becomes Success, and false becomes
                    // an Error with code -1 that carries the response.
                    if (response.isValid)
                        liveData.postValue(Resource.Success(response))
                    else {
                        val error = ZimmerError<PasswordValidateResponse>(-1, data = response)
                        liveData.postValue(Resource.Error(error))
                    }
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<PasswordValidateResponse> {
                override fun onErrorResponse(error: ZimmerError<PasswordValidateResponse>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            // Success and error bodies both parse as PasswordValidateResponse, which keeps the
            // errorListener's type matching the Error built in onResponse.
            val request = ZimmerRequest(
                PasswordValidateResponse::class.java,
                PasswordValidateResponse::class.java
            )
            request.setListener(listener).setErrorListener(errorListener)
            request.setBody(requestBody).setApiVersion("/v2/1/")
            request.post("security/password:validate")
            return liveData
        }
    }
}
