package com.calvirio.login

/**
 *  Use to determine what UI should be after calling [PreambleManager.checkPreamble]
 */
sealed class PreambleState {
  /** Indicates that it is loading the latest preamble state */
  object Loading : PreambleState()

  /** Indicates the current version is lower than the version in the preamble. */
  object ForceUpdate : PreambleState()

  /** Indicates the preamble call failed for some reason. */
  object Downtime : PreambleState()

  /** Indicates that you can continue with the success state */
  object Success : PreambleState()
}
