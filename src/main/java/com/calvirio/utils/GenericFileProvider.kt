/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package com.calvirio.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
