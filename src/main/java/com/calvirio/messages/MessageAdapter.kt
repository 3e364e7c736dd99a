/*
 * Declares private view-type constants separating patient messages from clinician messages.
 */
package com.calvirio.messages

private const val MESSAGE_PATIENT = 0
private const val MESSAGE_CLINICIAN = 1
