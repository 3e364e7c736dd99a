/*
 * Renders the dialog content for an ActionDialogFragment inside an AppCompatTheme built from the
 * fragment's context. It reads the fragment's actionDetails and picks AnimatedActionDialog or
 * ImageActionDialog by the isAnimated flag. Both dialogs receive the same arguments and callbacks.
 * As a composable function type, an instance can be passed wherever a composable lambda is
 * expected.
 */
package com.calvirio.widgets

import androidx.compose.runtime.Composable
import com.google.accompanist.appcompattheme.AppCompatTheme

internal class ThemedActionDialogContent(private val fragment: ActionDialogFragment) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // requireContext throws if the fragment is not attached, so this should run only while it
        // is.
        AppCompatTheme(context = fragment.requireContext()) {
            fragment.actionDetails.run {
                // With no Intent, the button click does nothing and the dialog stays open; only
                // the close callback dismisses it.
                val actionFun: () -> Unit = { action?.let { intent -> fragment.startActivity(intent) } }
                val dismiss: () -> Unit = { fragment.dismiss() }
                if (isAnimated) {
                    AnimatedActionDialog(
                        titleText = title,
                        messageText = message,
                        buttonText = button,
                        showClose = showClose,
                        iconResource = icon,
                        onActionClick = actionFun,
                        onCloseClick = dismiss
                    )
                } else {
                    ImageActionDialog(
                        titleText = title,
                        messageText = message,
                        buttonText = button,
                        showClose = showClose,
                        iconResource = icon,
                        onActionClick = actionFun,
                        onCloseClick = dismiss
                    )
                }
            }
        }
    }
}
