/*
 * Base for screens that load one user policy and show it. A subclass names the policy type, calls
 * observePolicy once its views exist, and receives the content in readyPolicyContent. The fragment
 * observes the resulting LiveData itself, so every emission arrives in onChanged. onChanged sends
 * Loading, Success, Error or null to the matching handler. Touch is blocked from the start of the
 * request until a Success or Error arrives.
 */
package com.calvirio.policy

import androidx.lifecycle.Observer
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.utils.DialogHelper

/**
 * Loads the user policy of the type given by [userPolicyType]
 */
abstract class PolicyFragment : ZimmerFragment(), Observer<Resource<UserPolicyResponse>?> {

    /**
     * Must provide [UserPolicyType]
     */
    abstract val userPolicyType: UserPolicyType

    /**
     * Attempt to retrive policy content from api
     */
    open fun observePolicy() {
        // Input is blocked before the request starts, and only onSuccess or onError turn it back
        // on.
        enableTouch(false)
        // The fragment is both lifecycle owner and observer, so LiveData drops this observer when
        // the fragment is destroyed.
        UserPolicyManager.userPolicy(userPolicyType).observe(this, this)
    }

    /**
     * Subclass should update viewmodel/views with policy data provided
     */
    abstract fun readyPolicyContent(userPolicy: UserPolicyResponse)

    internal fun onSuccess(data: UserPolicyResponse) {
        enableTouch(true)
        readyPolicyContent(data)
    }

    internal fun onError(error: ZimmerError<*>) {
        enableTouch(true)
        // A 400 shows the server's message if it has one, or else a generic system-issue text. A
        // 401 shows the session timeout dialog, and any other code shows the system-issue dialog.
        when (error.statusCode) {
            400 -> {
                error.message?.let {
                    DialogHelper.customIssueDialog(activity, it)
                } ?: run {
                    DialogHelper.customIssueDialog(
                        activity,
                        getString(R.string.gen_error_system_issue)
                    )
                }
            }
            401 -> {
                DialogHelper.timeOutDialog(activity)
            }
            else -> {
                DialogHelper.systemIssueDialog(activity)
            }
        }
    }

    internal fun onLoading() {
        enableTouch(false)
    }

    override fun onChanged(response: Resource<UserPolicyResponse>?) {
        when (response) {
            is Resource.Success -> {
                onSuccess(response.data)
            }
            is Resource.Error -> {
                onError(response.error)
            }
            is Resource.Loading -> {
                onLoading()
            }
            else -> {
                // A null emission carries no error, so a default-constructed error is passed to
                // onError instead.
                onError(ZimmerError<Any?>())
            }
        }
    }
}
