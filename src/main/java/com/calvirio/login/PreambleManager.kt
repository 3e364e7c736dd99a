package com.calvirio.login

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.login.LoginApi
import com.calvirio.network.login.PreambleResponse
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.PackageHelper
import com.calvirio.utils.VersionComparator
import com.calvirio.widgets.ProviderInView
import com.newrelic.agent.android.NewRelic
import java.util.Locale

/**
 * Use to check if a preamble has been called and if the hostname needs to change.
 */
object PreambleManager {
  /**
   * Holds the display name of the provider country, not the ISO code. A null value means no
   * country is selected.
   */
  private val mutableProviderCountry = MutableLiveData<String>()
  internal var preambleResponse: PreambleResponse? = null
  private var providerCountryCode: String? = null
  /**
   * Default hostname, used until a preamble response supplies one for the selected country.
   */
  private var persistedHostname: String = "https://api.backend.example"

  /**
   * Call this when you want to check the latest version and force an update. This will also start
   * to populate the [getProviderCountries] with current data.
   */
  fun checkPreamble(): LiveData<PreambleState> =
    MutableLiveData<PreambleState>()
      .also { data ->
        refresh { resource ->
          data.postValue(
            when {
              resource is Resource.Success -> {
                // Only a strictly higher preamble version forces an update. An equal version maps
                // to Success.
                if (resource.data.androidVersion.upgradeRequired()) {
                  NewRelic.recordCustomEvent(
                    "ForceUpgrade",
                    "ForceUpgrade",
                    mutableMapOf<String, Any>(
                      "versionCurrent" to PackageHelper.getVersionName(),
                      "versionNew" to resource.data.androidVersion,
                    ),
                  )
                  PreambleState.ForceUpdate
                } else {
                  PreambleState.Success
                }
              }

              // Any failed preamble call maps to Downtime. Resource types other than Success and
              // Error map to Loading.
              resource is Resource.Error -> PreambleState.Downtime
              else -> PreambleState.Loading
            },
          )
        }
      }

  /**
   * Gets and stores the preamble and the provider country code
   */
  private fun refresh(callback: ((Resource<PreambleResponse>) -> Unit)? = null) {
    LoginApi.preamble { resource ->
      when (resource) {
        is Resource.Success -> {
          val data = resource.data
          // With nothing stored, this falls back to the device locale's country, e.g. "DE".
          val lastUsed = getProviderCountryCode() ?: Locale.getDefault().country
          // Stored first so the hostname is looked up in the new response
          preambleResponse = data
          // A country missing from the new response is reset to null. That clears the stored code
          // and restores the default hostname.
          setProviderCountryCode(
            if (data.containsCountry(lastUsed)) {
              lastUsed
            } else {
              null
            },
          )
        }

        is Resource.Error -> preambleResponse = null
        Resource.Loading -> Unit
      }

      // Runs after preambleResponse and the country are updated, so callbacks see the new state.
      callback?.invoke(resource)
    }
  }

  /** Will return a map with the key "x-country-code" and the country code as the value */
  fun getCountryCodeHeader(): Map<String, String> =
    mutableMapOf(
      "x-country-code" to (
        getProviderCountryCode() ?: Locale.getDefault().country
        ),
    )

  /**
   * Returns the provider country code. This can be null if none has been stored yet.
   */
  fun getProviderCountryCode(): String? {
    // Reads preferences lazily. While nothing is stored, every call reads them again.
    if (providerCountryCode == null) {
      providerCountryCode = EncryptedPreferences.getSharedPreferences()
        .getString("key_provider_country_code", null)
    }

    return providerCountryCode
  }

  /**
   * Set the provider country code and the matching hostname.
   * You can set this to null to reset it.
   */
  fun setProviderCountryCode(value: String?) {
    // This block runs only for a non-null value.
    providerCountryCode = value?.also {
      EncryptedPreferences.getSharedPreferences().edit()
        .putString("key_provider_country_code", it).commit()
      // Falls back to the default when no response is cached or no server lists this country.
      setPersistedHostname(preambleResponse?.getHostname(it) ?: "https://api.backend.example")
    }

    if (value == null) {
      EncryptedPreferences.getSharedPreferences().edit()
        .remove("key_provider_country_code").commit()
      setPersistedHostname("https://api.backend.example")
    }

    // postValue lets this run from the network callback. Posting null makes setup open the
    // location picker.
    mutableProviderCountry.postValue(value?.toCountryName())
  }

  /**
   * the hostname chosen by the Preamble, or the default if none is stored.
   */
  fun getPersistedHostname(): String = EncryptedPreferences.getSharedPreferences()
    .getString("key_provider_hostname", null)
    ?.takeUnless { it.isEmpty() } ?: persistedHostname

  /**
   * sets the hostname chosen by the Preamble.
   */
  fun setPersistedHostname(value: String) {
    persistedHostname = value
    EncryptedPreferences.getSharedPreferences().edit()
      .putString("key_provider_hostname", value).commit()
  }

  /**
   * Display name of the provider country. Refreshes the preamble if no country is stored.
   */
  fun getProviderCountry(): LiveData<String> {
    val countryName = getProviderCountryCode()?.toCountryName()?.also {
      // setValue, so this must be called on the main thread.
      mutableProviderCountry.value = it
    }

    if (countryName == null) {
      // Without a stored country, the response may match the locale country, and that name is then
      // posted.
      refresh()
    }

    return mutableProviderCountry
  }

  /**
   * Gets the list of provider country codes that can be selected. It also contains the country's
   * display name. The first query will populate it.
   */
  fun getProviderCountries(): LiveData<List<Pair<String, String>>> =
    preambleResponse?.let { cachedProviderCountries(it) }
      ?: fetchProviderCountries()

  /**
   * Flattens the country codes of all servers in order. A code listed by two servers appears
   * twice.
   */
  internal fun PreambleResponse.toCountryDisplayList(): List<Pair<String, String>> =
    regionalServers.fold(mutableListOf<String>()) { acc, server -> acc.apply { addAll(server.countryCodes) } }
      .map { country -> country to country.toCountryName() }

  private fun cachedProviderCountries(response: PreambleResponse): LiveData<List<Pair<String, String>>> =
    MutableLiveData(response.toCountryDisplayList())

  private fun fetchProviderCountries(): LiveData<List<Pair<String, String>>> =
    MutableLiveData<List<Pair<String, String>>>().also { data ->
      refresh { resource ->
        when (resource) {
          is Resource.Success -> data.postValue(resource.data.toCountryDisplayList())
          is Resource.Error -> data.postValue(listOf())
          Resource.Loading -> Unit
        }
      }
    }
}

/** Check to see if a string ISO country code is in the response */
internal fun PreambleResponse.containsCountry(countryCode: String) =
  regionalServers.any {
    it.countryCodes.contains(countryCode)
  }

/** Gets the hostname associated with the ISO country code in the preamble. */
internal fun PreambleResponse.getHostname(countryCode: String): String? =
  regionalServers.firstOrNull {
    it.countryCodes.contains(countryCode)
  }?.hostname?.let { hostname -> "https://$hostname" }

/**
 * Using the Java locale, translates the ISO country code to the display country name.
 */
fun String.toCountryName(): String = Locale("", this).displayCountry

/** Bolds the first occurrence of text in the string */
fun String.boldText(text: String): SpannableString =
  SpannableString(this).also {
    it.setSpan(
      StyleSpan(Typeface.BOLD),
      indexOf(text),
      indexOf(text) + text.length,
      Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
    )
  }

/** Boolean whether the version in the preamble is higher than the current installed one */
internal fun String.upgradeRequired(): Boolean = VersionComparator().compare(this, PackageHelper.getVersionName()) > 0

/**
 * Helper for apps that use the preamble, this links navigation and lifecycle.
 */
fun ProviderInView.setup(owner: LifecycleOwner, select: (ProviderLocationFragment) -> Unit) =
  PreambleManager.getProviderCountry().observe(owner) { countryName ->
    setCountryName(countryName)
    setOnCountryClick { select(ProviderLocationFragment()) }
    // A null country name opens the picker with back navigation disabled, so a country must be
    // chosen.
    countryName ?: select(
      ProviderLocationFragment().apply {
        arguments = bundleOf(
          "com.calvirio.login.provider_location_back" to false,
        )
      },
    )
  }
