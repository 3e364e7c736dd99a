/*
 * Gathers the server's relative endpoint paths and version path prefixes as compile-time
 * constants, plus one builder for an id-specific token path. The host part comes separately from
 * BASE_URL, which re-reads PreambleManager's persisted hostname on every access instead of caching
 * it.
 */
package com.calvirio.network

import com.calvirio.login.PreambleManager
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Paths have no leading slash while version prefixes start and end with one, so VERSION_2 + LOGIN
 * gives "/v2/login/login" with a single separator between each part.
 */
object Fitworld {
    const val LOGIN = "login/login"

    const val GET_UNREAD_MESSAGE = "message/message:unread"
    const val MESSAGE_THREAD_BY_USER = "message/thread-by-user"
    const val GET_PATIENT = "patient/patient"
    const val PATIENT_ALERT = "patient/alerts"
    const val PATIENT_CONFIG = "patient/config"
    const val PATIENT_PROFILE = "patient/email-postalcode"
    const val CONFIG_LANGUAGE = "config/language"
    const val CONFIG_LANGUAGES = "config/languages"
    const val PROTOCOL = "protocol/protocol"
    const val CARE_TEAM = "clinician/care-team"
    const val POST_MESSAGE = "message/message"
    const val MARK_MULTIPLE_READ = "message/mark-multiple-read"
    const val POST_NOTIFICATIONS = "patient/device-id"
    const val LOGOUT = "login/logout"
    const val CALENDAR_EVENT = "calendar/patient/calendar-event"
    const val ROSA_ITEMS = "calendar/patient:rosa-items"
    const val TODOLIST_FOR_TODAY = "calendar/patient:todolist-for-today"
    const val STATS_LAST_DATES = "stats/last-dates"
    const val GET_STATS_PATIENT = "stats/patient"
    const val POST_HEALTH_KIT_DATA = "stats/patient:healthkit-summary-data"
    const val GET_STATS_DETAILS = "stats/patient:statistic-details"
    const val GET_FORCE_UPDATE = "login/preamble"
    const val ASSETS_ASSET = "assets/asset"
    const val SURVEY_PROGRESS = "calendar/survey-progress"
    const val EDUCATION_COMPLETE = "calendar/patient:education-complete"
    const val ROUTINE_COMPLETE = "calendar/patient:routine-complete"
    const val VIDEO_VISITS = "video-visit/video-visits"

    const val CONFIG_COUNTRY_CONFIGURATION = "config/country-configuration"

    const val USER_AVATAR = "user/avatar"

    const val USERNAME = "security/username"

    const val VALIDATE_USERNAME = "security/username:validate"
    const val SECURITY_ACTIVATION_CODE_SEND = "security/activation-code:send"
    const val SECURITY_ACTIVATION_CODE_VALIDATE = "security/activation-code:validate"
    const val SECURITY_LOGIN_PROCESS = "security/login-process"
    const val UPDATE_PASSWORD = "security/password"
    const val VALIDATE_PASSWORD = "security/password:validate"

    const val USER_POLICY_ACTIVITY = "security/user-policy:activity"
    const val USER_POLICY_SIGN_OFF = "security/user-policy:sign-off"
    const val USER_POLICY_INFO = "security/user-policy:info"

    /**
     * Minor versions are a separate path segment: VERSION_2_1 is "/v2/1/", not "/v2.1/".
     */
    const val VERSION_2 = "/v2/"
    const val VERSION_2_1 = "/v2/1/"
    const val VERSION_2_2 = "/v2/2/"
    const val VERSION_2_3 = "/v2/3/"

    /**
     * The id is interpolated as-is, so videoToken(42) yields "video-visit/video-visit/42/token"
     * with no leading slash, matching the other paths.
     */
    fun videoToken(id: Int) = "video-visit/video-visit/$id/token"

    /**
     * RUNTIME retention keeps the annotation visible to reflection while the app runs.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Version

    // Read on every access so a changed persisted hostname takes effect
    val BASE_URL: String
        get() = PreambleManager.getPersistedHostname()

}
