/*
 * Closed result hierarchy whose only case is Success, carrying a path.
 */
package com.calvirio.utils

sealed class FileResult {
  class Success(val path: String) : FileResult()
}
