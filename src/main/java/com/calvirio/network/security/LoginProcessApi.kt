/*
 * Asks the server which login or registration step comes next and maps its string answer to
 * NextStep. loginProcess sends a POST at once and returns a LiveData that starts as Loading, then
 * gets Success with the parsed step, or Error from the request or from a step string no entry
 * matches.
 */
package com.calvirio.network.security

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class LoginProcessApi {

    /** "nextStep" will return one of the following as a string.

    PrivacyPolicy
    AcceptEULA
    GlobalConsent
    UserName
    Password
    EmailPostalCode
    UploadPhoto
    RegistrationComplete
    */
    data class LoginProcessResponse(
        @SerializedName("nextStep")
        val nextStep: String
    )


    /** Convenience enum to map the server strings to something easily compared. */
    enum class NextStep(val nextStep: String) {
        /**
         * Each entry holds the exact server string, and parse compares case-sensitively, so
         * "username" would not match USERNAME.
         */
        PRIVACY_POLICY("PrivacyPolicy"),
        ACCEPT_EULA("AcceptEULA"),
        GLOBAL_CONSENT("GlobalConsent"),
        USERNAME("UserName"),
        PASSWORD("Password"),
        PROFILE("EmailPostalCode"),
        UPLOAD_PHOTO("UploadPhoto"),
        REGISTRATION_COMPLETE("RegistrationComplete");

        companion object {
            fun parse(nextStep: String): NextStep {
                // first() throws NoSuchElementException when no entry matches, which loginProcess
                // catches and turns into an Error.
                return values().filter { it.nextStep == nextStep }.first()
            }
        }
    }

    companion object {
        @JvmStatic
        fun loginProcess(): LiveData<Resource<NextStep>> {
            // Loading is set before the request is sent; the listeners use postValue, which
            // LiveData accepts from any thread.
            val data: MutableLiveData<Resource<NextStep>> = MutableLiveData(Resource.Loading)
            // The two classes match the listener types below: LoginProcessResponse for success,
            // Any for the error body.
            ZimmerRequest(
                LoginProcessResponse::class.java,
                Any::class.java
            )
                .setListener(object : ZimmerRequest.Listener<LoginProcessResponse> {
                    override fun onResponse(response: LoginProcessResponse) {
                        try {
                            data.postValue(
                                Resource.Success(
                                    NextStep.parse(
                                        response.nextStep
                                    )
                                )
                            )
                        } catch (e: IllegalArgumentException) {
                            // An unknown step string yields an Error with code -3 instead of an
                            // exception escaping the listener.
                            data.postValue(Resource.Error(ZimmerError(-3, "Unknown nextStep")))
                        } catch (e: NoSuchElementException) {
                            data.postValue(Resource.Error(ZimmerError(-3, "Unknown nextStep")))
                        }
                    }

                }).setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }

                }).setApiVersion("/v2/1/")
                .post("security/login-process")
            // Returned before the request finishes; callers must observe it to get the result.
            return data
        }
    }

}
