/*
 * Holds the alert type codes that AlertType allows, compiled into a class named AlertApiKt for
 * Java callers.
 */
@file:JvmName("AlertApiKt")

package com.calvirio.network.patient

const val CANARY_BASE_STATION_SETUP_INCOMPLETE = "Canary_BaseStationSetupIncomplete"

const val CANARY_BASE_STATION_LOST_CONTACT = "Canary_BaseStationLostContact"
