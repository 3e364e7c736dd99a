package com.calvirio.keystore

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Host side (Robolectric): installs the [FakeAndroidKeyStore] stand-in before each application is created,
 * as a phone has its keystore before any app starts.
 */
class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FakeAndroidKeyStore.install()
}
