/*
 * Wraps three security user-policy endpoints as static calls. Each call builds a ZimmerRequest,
 * attaches success and error listeners, and either invokes the caller's callbacks or posts
 * Resource states into a new MutableLiveData that is returned at once. The LiveData variants post
 * Loading first, then Success or Error when a listener fires. The LiveData overload of
 * fetchUserPolicy delegates to the callback overload, so the empty-description check applies to
 * both. The activity lookup needs a patient id from PatientRepository and fails immediately
 * without one.
 */
package com.calvirio.network.security

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.repository.PatientRepository

class UserPolicyApi {
    companion object {
        /**
         * Convenience method to provide fetchUserPolicy with a simpler callback structure
         */
        fun fetchUserPolicy(policyType: UserPolicyType) : LiveData<Resource<UserPolicyResponse>> {
            // A new LiveData is created for each call, so each caller observes only the outcome of
            // its own request.
            val liveData = MutableLiveData<Resource<UserPolicyResponse>>()

            // Loading is posted before the request starts. Because postValue delivers only the
            // latest pending value, a quick result can replace Loading before observers ever see
            // it.
            liveData.postValue(Resource.Loading)

            fetchUserPolicy(policyType,
                { userPolicyResponse -> liveData.postValue(Resource.Success(userPolicyResponse)) },
                { error -> liveData.postValue(Resource.Error(error)) }
            )

            // Returned before the network call completes; Success or Error arrives later through
            // the callbacks above.
            return liveData
        }

        /**
         * Fetches the user policy of the given type; a response without a description is reported as error -3.
         */
        fun fetchUserPolicy(policyType: UserPolicyType, successCb: (UserPolicyResponse) -> Unit, errorCb:(ZimmerError<Any>) -> Unit) {
            ZimmerRequest(UserPolicyResponse::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<UserPolicyResponse> {
                    override fun onResponse(response: UserPolicyResponse) {
                        if (response.description.isEmpty()) {
                            errorCb(ZimmerError(-3))
                        } else {
                            successCb(response)
                        }
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        errorCb(error)
                    }
                })
                .setQueryParams(mapOf("PolicyType" to policyType.type))
                .setApiVersion("/v2/1/")
                .get("security/user-policy:info")
        }

        @JvmStatic
        fun postUserPolicySignOff(policyType: UserPolicyType, optOut: Boolean = true, dismissed: Boolean? = null) : LiveData<Resource<UserPolicySignOffResponse>> {
            val liveData = MutableLiveData<Resource<UserPolicySignOffResponse>>()
            // Copied into a var so the policy-type rule below can override it. Other policy types
            // keep the caller's value, which defaults to true.
            var updatedOptOut = optOut

            liveData.postValue(Resource.Loading)

            when (policyType) {
                /**
                 * Opt-out is always sent as false for the EULA and privacy policies
                 */
                UserPolicyType.POLICY_EULA, UserPolicyType.POLICY_PRIVACY -> {
                    updatedOptOut = false
                }
                else -> {}
            }


            ZimmerRequest(UserPolicySignOffResponse::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<UserPolicySignOffResponse> {
                    override fun onResponse(response: UserPolicySignOffResponse) {
                        liveData.postValue(Resource.Success(response))
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        liveData.postValue(Resource.Error(error))
                    }
                })
                .setBody(UserPolicySignOffRequest(policyType, updatedOptOut, dismissed))
                .setApiVersion("/v2/1/")
                .post("security/user-policy:sign-off")

            return liveData
        }

        /**
         * Returns true if the user's policy activity contains a UserPolicy with the provided policyType
         */
        @JvmStatic
        fun getUserPolicyActivity(policyType: UserPolicyType) : LiveData<Resource<Boolean>> {
            val liveData = MutableLiveData<Resource<Boolean>>()

            liveData.postValue(Resource.Loading)

            // The id is read once per call; if it is null, no request is made.
            val userId = PatientRepository.getPatientId()

            if (userId != null) {
                ZimmerRequest(Array<UserPolicyResponse>::class.java, Any::class.java)
                    .setListener(object : ZimmerRequest.Listener<Array<UserPolicyResponse>> {
                        override fun onResponse(response: Array<UserPolicyResponse>) {
                            // Finds the first entry whose type equals policyType. The return
                            // leaves onResponse, so false is never posted after true, and an empty
                            // array yields false.
                            for (userPolicy in response) {
                                if (userPolicy.type == policyType) {
                                    liveData.postValue(Resource.Success(true))
                                    return
                                }
                            }

                            // if the provided userPolicy isn't returned in the UserPolicyActivity return false
                            liveData.postValue(Resource.Success(false))
                        }
                    })
                    .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                        override fun onErrorResponse(error: ZimmerError<Any>) {
                            liveData.postValue(Resource.Error(error))
                        }
                    })
                    .setQueryParams(mapOf("UserId" to userId.toInt().toString()))
                    .get("security/user-policy:activity")
            }

            // With no patient id, Error with ERROR_NO_PATIENT_ID is posted right after Loading and
            // no request is sent.
            if (userId == null) {
                liveData.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))
            }

            return liveData
        }
    }
}
