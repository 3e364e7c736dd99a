/*
 * Holds three HTTP header names as shared compile-time string constants.
 */
@file:JvmName("HeadersKt")

package com.calvirio.network

const val ACCEPT_LANGUAGE = "Accept-Language"
const val AUTHORIZATION = "Authorization"
const val CLIENT_APPLICATION = "Client-Application"
