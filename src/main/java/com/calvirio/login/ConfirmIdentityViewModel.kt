/*
 * Holds state shared through the activity: the outcome LiveData, which starts as Loading, and the
 * verification requestId. triedAgain clears the outcome to null.
 */
package com.calvirio.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.network.Resource

class ConfirmIdentityViewModel : ViewModel() {
    fun triedAgain() {
        fragmentState.value = null
    }

    var fragmentState: MutableLiveData<Resource<ConfirmIdentityFragmentState>> = MutableLiveData(Resource.Loading)

    var requestId: String? = null
}
