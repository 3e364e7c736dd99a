/*
 * Runs AprimoFileRepository.deleteOldCacheFiles on the IO dispatcher in viewModelScope and exposes
 * its Int result as LiveData.
 */
package com.calvirio.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AprimoFileViewModel : ViewModel() {
    fun clearOldCache(): LiveData<Int> = MutableLiveData<Int>().apply {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs off the main thread.
            postValue(AprimoFileRepository.deleteOldCacheFiles())
        }
    }

}
