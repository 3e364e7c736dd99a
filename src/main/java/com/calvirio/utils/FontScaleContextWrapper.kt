/*
 * Caps the font scale according to screen width and returns a wrapper around a context built from
 * that capped configuration.
 */
package com.calvirio.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

class FontScaleContextWrapper(base: Context) : ContextWrapper(base) {

  companion object {

    @JvmStatic
    fun wrap(context: Context): ContextWrapper {

      val configuration: Configuration = context.resources.configuration

      when {

        // Example: at 380dp wide with a system scale of 1.5, the second branch applies and gives
        // 1.2, while a scale already below the cap is kept.
        configuration.screenWidthDp <= 360 -> configuration.fontScale = Math.min(1.1f, configuration.fontScale)

        configuration.screenWidthDp <= 400 -> configuration.fontScale = Math.min(1.2f, configuration.fontScale)

        else -> configuration.fontScale = Math.min(1.3f, configuration.fontScale)
      }

      return FontScaleContextWrapper(context.createConfigurationContext(configuration))
    }
  }
}
