/*
 * Builds a context whose configuration uses the given locale, and also makes that locale the
 * process-wide default for Locale and LocaleList.
 */
package com.calvirio.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

class LanguageContextWrapper(base: Context) : ContextWrapper(base) {


  companion object {

    @JvmStatic
    fun wrap(context: Context, newLocale: Locale): ContextWrapper {
      val context = context.createConfigurationContext(updateLanguage(context, newLocale))

      return LanguageContextWrapper(context)
    }

    fun updateLanguage(context: Context, newLocale: Locale): Configuration {
      val res = context.resources
      // Works on a copy, so the resources stay unchanged except through the API 24–25 update.
      val configuration = Configuration(res.configuration)
      // Setting the JVM default first makes getAdjustedDefault put newLocale at the head of the
      // list applied below.
      Locale.setDefault(newLocale)
      val localeList = LocaleList.getAdjustedDefault()
      LocaleList.setDefault(localeList)
      configuration.setLocale(newLocale)
      configuration.setLocales(localeList)

      // On API 24 and 25 the resources are updated in place as well
      if (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25) {
        res.updateConfiguration(configuration, res.displayMetrics)
      }

      return configuration
    }
  }
}
