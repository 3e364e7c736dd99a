package com.calvirio.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.livedata.observeAsState
import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.home.compose.NoProtocolAssigned

internal class TodoListThemeContent(
    private val fragment: TabHomeFragment,
) : (Composer, Int) -> Unit {
    /**
     * With changed = 2 the mask test passes. With 3 or 10 it fails and the content recomposes.
     */
    override fun invoke(comp: Composer, changed: Int) {
        // Skip only when the inputs are unchanged and recomposition may be skipped
        if (((changed and 0xb) xor 2) == 0 && comp.skipping) {
            comp.skipToGroupEnd()
        } else {
            AppCompatTheme {
                val notificationsEnabledState = fragment.notificationsEnabled
                    .observeAsState(true)
                // The value is true until notificationsEnabled has a value.
                NoProtocolAssigned(
                    isSpotlight = notificationsEnabledState.value
                )
            }
        }
    }
}
