/*
 * Holds the argument key under which the fragments receive their PolicyType.
 */
@file:JvmName("SettingsPolicyFragmentKt")

package com.calvirio.settings

const val SETTINGS_POLICY_TYPE = "com.calvirio.settings.policy_type"
