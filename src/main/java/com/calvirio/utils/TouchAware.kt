package com.calvirio.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.calvirio.network.Resource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

interface TouchAware {
    /**
     * Handler for setting touch enabled/disabled
     */
    fun enableTouch(enable: Boolean)

    /**
     * This function takes a [LiveData] wrapped in [Resource] and a [LifecycleOwner] and will
     * observe the [LiveData] and disable the user's touch/interaction with the UI if the
     * [Resource] is in a Loading state.
     * @param owner The corresponding lifecycle owner of the view
     * @param observer Pass through observer for changes that will be called
     */
    fun <T> LiveData<Resource<T>>.observeWithTouch(
        owner: LifecycleOwner,
        observer: Observer<Resource<T>>
    ) = this.observe(owner) { resource ->
        enableTouch(enable = resource !is Resource.Loading)
        // Touch is updated before the observer runs, so the observer already sees the UI enabled
        // or disabled.
        observer.onChanged(resource)
    }

    /**
     * This extension allows a [Flow] to be used with a flag to disable/enable touch and interaction
     * with the UI. The logic is as follows:
     *  1. Begins collecting from the flow on the UI thread
     *  2. When the collection starts, we disable touch
     *  3. When the emitting is complete, either with a graceful completion or failing with error,
     *  we restore the users touch/interaction with the UI so the app is not stuck in a disabled state
     *  because of a failure
     *
     * USAGE:
     *  lifecycleScope.launchWhenStarted {
     *      viewModel.flowObject
     *         .touchAware()
     *         .collectLatest {}
     *  }
     *
     */
    fun <O> Flow<O>.touchAware(): Flow<O> {
        // flowOn applies to the operators above it, so the onStart and onCompletion callbacks run
        // on the main thread. Main.immediate skips a redispatch when already there. onCompletion
        // also fires on error and cancellation, so touch is always re-enabled.
        return this
            .onStart { this@TouchAware.enableTouch(false) }
            .onCompletion { this@TouchAware.enableTouch(true) }
            .flowOn(Dispatchers.Main.immediate)
    }
}
