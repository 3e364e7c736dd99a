package com.calvirio.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.livedata.observeAsState
import com.calvirio.home.compose.NoProtocolAssigned

internal class TodoListNotificationsContent(
    private val fragment: TabHomeFragment,
) : @Composable () -> Unit {
    /**
     * Runs the content below with changed = 0, so it always composes; the compiler does the skipping.
     */
    @Composable
    override fun invoke() = invoke(currentComposer, 0)

    /**
     * With changed = 2 the mask test passes. With 3 or 10 it fails and the content recomposes.
     */
    @Composable
    fun invoke(comp: Composer, changed: Int) {
        // Skip only when the inputs are unchanged and recomposition may be skipped
        if (((changed and 0xb) xor 2) == 0 && comp.skipping) {
            comp.skipToGroupEnd()
        } else {
            val notificationsEnabledState =
                fragment.notificationsEnabled.observeAsState(true)
            // The value is true until notificationsEnabled has a value.
            NoProtocolAssigned(notificationsEnabled = notificationsEnabledState.value)
        }
    }
}
