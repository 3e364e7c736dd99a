/*
 * Defines the bundle keys under which ConfirmIdentityFragment reads its country code, phone number
 * and initial request id.
 */
@file:JvmName("ConfirmIdentityFragmentKt")

package com.calvirio.login

// Bundle Keys
const val CONFIRM_IDENTITY_COUNTRY_CODE = "com.calvirio.login.confirm.country_code"
const val CONFIRM_IDENTITY_PHONE_NUMBER = "com.calvirio.login.confirm.phone_number"
const val CONFIRM_IDENTITY_INITIAL_REQUEST_ID = "com.calvirio.login.confirm.initial_request_id"
