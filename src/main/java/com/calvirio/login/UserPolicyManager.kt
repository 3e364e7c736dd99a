/*
 * Caches user-policy LiveData in memory, one entry per policy type. userPolicy fetches from
 * UserPolicyApi only on the first request for a type and returns the same LiveData after that.
 * setUserPolicy can seed an entry with a result that has already succeeded. clear and
 * clearUserPolicy drop entries, so the next request fetches again.
 */
package com.calvirio.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType

object UserPolicyManager {
    private val policies: MutableMap<UserPolicyType, LiveData<Resource<UserPolicyResponse>>> =
        mutableMapOf()

    @JvmStatic
    fun userPolicy(policyType: UserPolicyType): LiveData<Resource<UserPolicyResponse>> {
        return policies[policyType] ?: run {
            val policy = UserPolicyApi.fetchUserPolicy(policyType)
            policies[policyType] = policy
            policy
        }
    }

    fun clear() {
        policies.clear()
    }

    fun getUserPolicyResponse(policyType: UserPolicyType): UserPolicyResponse? {
        // Returns null unless the cached value is currently a Success, for example before any
        // request for that type or while the value is anything other than Success.
        val successData = policies[policyType]?.value as? Resource.Success
        return successData?.data
    }

    fun setUserPolicy(policy: UserPolicyResponse){
        val wrappedPolicy = MutableLiveData<Resource<UserPolicyResponse>>(Resource.Success(policy))
        // Replaces any existing entry, so observers of the earlier LiveData do not receive this
        // policy.
        policies.put(policy.type, wrappedPolicy)
    }

    fun clearUserPolicy(policyType: UserPolicyType){
        policies.remove(policyType)
    }
}
