/*
 * Keeps the app's session token, feature flags and login credentials in an encrypted preferences
 * file that is opened lazily on first access, with JVM-static accessors for Java callers. setAuth
 * is the entry point after login: it commits the token, caches it and its parsed claims in memory,
 * clears dependent caches, and derives the locale and passcode flag from the claims. Reads of the
 * token prefer the in-memory copy over the file. The locale is kept separately in the default,
 * unencrypted preferences and cached in memory after the first read.
 */
package com.calvirio.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.calvirio.ZimmerApplication
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.config.CountryConfigurationRepository
import com.calvirio.network.patient.AlertApi
import com.calvirio.network.patient.PatientConfigRepository
import com.calvirio.repository.PatientRepository
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Locale

object EncryptedPreferences {

    const val KEY_USE_PASSCODE = "key_use_passcode"


    /**
     * Set only by setAuth after a successful commit; while it is null, jwt reads the session from
     * the encrypted file on each access.
     */
    private var cachedAuthJwt: String? = null

    const val KEY_USERNAME = "key_username"
    private const val KEY_SESSION = "key_session"
    const val KEY_BIOMETRIC = "key_biometric"
    const val KEY_PERMANENTLY_DENIED_HEALTH_PERMISSION = "key_denied_health_access"


    private var instance: SharedPreferences? = null

    @JvmStatic
    fun getSharedPreferences(context: Context = ZimmerApplication.getApp()): SharedPreferences {
        // The file and master key are built once and then reused; if creation throws, instance
        // stays null, so the next call tries again.
        if (instance == null) {
            try {
                val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                instance = EncryptedSharedPreferences.create(context,
                    "prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            } catch (e: GeneralSecurityException) {
                Logger.error(e)
                // this one isn't recoverable, so throw
                throw e
            } catch (e: IOException) {
                // Reading or writing the file failed; it is rethrown like the security error,
                // which leaves instance null.
                Logger.error(e)
                throw e
            }

        }
        return instance!!
    }

    @JvmStatic
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(ZimmerApplication.getApp())

    @JvmStatic
    val jwt: String?
        get() = cachedAuthJwt ?: this.sharedPreferences.getString(KEY_SESSION, null)

    /**
     * Claims parsed by setAuth; getJwtClaims returns them before it falls back to parsing the
     * stored token.
     */
    private var zimmerJwt: ZimmerJwt? = null

    @JvmStatic
    fun getJwtClaims(): ZimmerJwt {
        zimmerJwt?.let { return it }

        val jwt = sharedPreferences.getString(KEY_SESSION, "") ?: ""

        // A missing or empty token throws rather than returning empty claims; a token parsed here
        // is not kept in zimmerJwt, so it is parsed again on the next call.
        return if (jwt.isNotEmpty()) ZimmerJwt(jwt)
        else throw Exception("No JWT available")
    }

    fun setAuth(jwt: String): Boolean {
        val sharedPrefs = sharedPreferences

        // commit() writes synchronously, so the result tells whether the token reached disk before
        // any cache is touched.
        val result = sharedPrefs.edit().putString(KEY_SESSION, jwt).commit()

        if (!result) {
            Logger.error(Exception("Error saving auth session to encrypted preferences"))
            return false
        }

        // Everything below runs only after a successful commit, so a failed save leaves the old
        // cached token and caches in place.
        cachedAuthJwt = jwt

        PatientRepository.clear()
        CountryConfigurationRepository.clear()
        PatientConfigRepository.clear()
        UserPolicyManager.clear()
        AlertApi.dismissed = false

        return try {
            zimmerJwt = ZimmerJwt(jwt)


            val language = zimmerJwt?.userLanguage
            if (!language.isNullOrEmpty() && language.contains('-')) {
                // A tag such as en-US becomes Locale("en", "US") and goes through the locale
                // setter, which also stores and applies it; a tag without a dash is ignored.
                language.split('-').let { locale = Locale(it[0], it[1]) }
            }

            val hasPasscodeTrail = zimmerJwt!!.clientFeature.contains("SimplePatientPasscode")
            val passcodeResult = sharedPrefs.edit().putBoolean(KEY_USE_PASSCODE, hasPasscodeTrail).commit()

            if (!passcodeResult) {
                Logger.error(Exception("Error saving use passcode feature to encrypted preferences"))
            }

            // This is false only when the passcode feature is present and its flag failed to save;
            // if the feature is absent, the result is true even when the commit failed.
            passcodeResult || !hasPasscodeTrail

        } catch (e: Exception) {
            // The token stays saved and cached even though parsing failed, yet setAuth reports
            // false.
            Logger.error(e, message = "Error assigned auth credentials to JWT")
            false
        }

    }

    // The accessors are renamed on the JVM so that getBiometricEnabled()/setBiometricEnabled() can be called from Kotlin too.
    @JvmStatic
    @get:JvmName("biometricEnabled") @set:JvmName("biometricEnabled")
    var biometricEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_BIOMETRIC, false)
        set(enable) {
            sharedPreferences.edit().putBoolean(KEY_BIOMETRIC, enable).commit()
        }

    fun getBiometricEnabled() = biometricEnabled

    fun setBiometricEnabled(enable: Boolean) { biometricEnabled = enable }

    private var localeInstance: Locale? = null

    private const val KEY_LOCALE = "key_locale"

    @JvmStatic
    @get:JvmName("locale") @set:JvmName("locale")
    var locale: Locale
        get() {
            localeInstance?.let { return it }

            // Read from the default preferences, not the encrypted file; an empty value falls back
            // to the device default.
            val localeString = PreferenceManager.getDefaultSharedPreferences(ZimmerApplication.getApp()).getString(KEY_LOCALE, "") ?: ""


            val locale = if (localeString.isNotEmpty()) {
                val locales = localeString.split("-")
                when (locales.size) {
                    1 -> Locale(locales[0])
                    2 -> Locale(locales[0], locales[1])
                    // Three parts are read as language-variant-country, so zh-Hant-TW gives
                    // Locale("zh", "TW", "Hant"); more than three parts give an empty locale.
                    3 -> Locale(locales[0], locales[2], locales[1])
                    else -> Locale("", "")
                }
            } else Locale.getDefault()

            localeInstance = locale


            return locale
        }
        set(locale) {
            // Computed before localeInstance is overwritten, so it reflects whether the value
            // actually changed.
            val isChanging = localeInstance == null || localeInstance != locale
            localeInstance = locale
            LanguageContextWrapper.wrap(ZimmerApplication.getApp(), locale)

            // Only language and country are saved, for example en-US, and apply() writes
            // asynchronously; a variant is not kept, so a later read rebuilds a two-part locale.
            PreferenceManager.getDefaultSharedPreferences(ZimmerApplication.getApp())
                .edit().putString(KEY_LOCALE, locale.language + "-" + locale.country).apply()

            if (isChanging) {
                val app = ZimmerApplication.getApp()

                val currentActivity = app.currentActivity
                currentActivity?.let {
                    // The running activity is updated directly only on API levels 24 and 25; on
                    // other levels only the application context is rewrapped.
                    if (Build.VERSION.SDK_INT == 25 || Build.VERSION.SDK_INT == 24) LanguageContextWrapper.updateLanguage(it, locale)
                }
            }
        }

    fun getLocale() = locale

    fun setLocale(locale: Locale) { this.locale = locale }

    const val JWT_KEY_PREFIX = "Bearer "

    fun getAuthorization(): String? {
        // An empty stored token counts as absent, so the result is null rather than a bare prefix;
        // a token abc gives Bearer abc.
        val jwt = jwt?.ifEmpty { null }
        return jwt?.let { "$JWT_KEY_PREFIX$it" }
    }

    @JvmStatic
    @get:JvmName("permanentlyDeniedHealthPermission") @set:JvmName("permanentlyDeniedHealthPermission")
    var permanentlyDeniedHealthPermission: Boolean
        get() = sharedPreferences.getBoolean(KEY_PERMANENTLY_DENIED_HEALTH_PERMISSION, false)
        set(permanentlyDenied) {
            sharedPreferences.edit().putBoolean(KEY_PERMANENTLY_DENIED_HEALTH_PERMISSION, permanentlyDenied).commit()
        }

    fun getPermanentlyDeniedHealthPermission() = permanentlyDeniedHealthPermission

    fun setPermanentlyDeniedHealthPermission(permanentlyDenied: Boolean) { permanentlyDeniedHealthPermission = permanentlyDenied }

    val hasStoredCredentials: Boolean
        get() {
            val prefs = sharedPreferences

            // All four checks must pass: both keys are present and both values are non-empty.
            return prefs.contains(KEY_USERNAME)
                    && prefs.contains(KEY_PASSWORD)
                    && (prefs.getString(KEY_USERNAME, "") ?: "").isNotEmpty()
                    && (prefs.getString(KEY_PASSWORD, "") ?: "").isNotEmpty()
        }

    const val KEY_PROVIDER_COUNTRY_CODE = "key_provider_country_code"

    const val KEY_PROVIDER_HOSTNAME = "key_provider_hostname"

    /**
     * Built from the current locale, for example en-US.
     */
    val acceptLanguage: String
        get() = locale.language + "-" + locale.country

    const val KEY_DEVICE_ID = "key_device_id"

    const val KEY_LAST_HIDDEN_VIDEO_VISIT = "key_last_hidden_video_visit"

    const val KEY_PASSWORD = "key_password"
}
