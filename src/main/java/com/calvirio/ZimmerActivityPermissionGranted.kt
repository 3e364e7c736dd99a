/*
 * Adapts a plain lambda to the helper's granted callback by calling it from permissionGranted.
 */
package com.calvirio

import com.calvirio.utils.PermissionsHelper

internal class ZimmerActivityPermissionGranted(val function: () -> Unit) : PermissionsHelper.PermissionGranted {
    override fun permissionGranted() {
        function()
    }

}
