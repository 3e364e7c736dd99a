/*
 * Sets up the home screen. On initialize it registers the device for notifications, clears old
 * cached files and logs the deleted count to New Relic, and requests the education list. It shows
 * the tabs once the patient config loads, or a timeout dialog if it does not. When pain tracking
 * is enabled it also observes check-in state and adds a welcome, policy or survey fragment as that
 * state changes. lastEngagement holds the last fragment added, so the policy and start states can
 * remove it before adding the next one.
 */
package com.calvirio.home

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.education.EducationViewModel
import com.calvirio.engagement.CheckInFragment
import com.calvirio.engagement.CheckInPolicyFragment
import com.calvirio.engagement.CheckInState
import com.calvirio.engagement.CheckInViewModel
import com.calvirio.engagement.CheckInWelcomeFragment
import com.calvirio.login.PatientConfigViewModel
import com.calvirio.login.PatientViewModel
import com.calvirio.network.Resource
import com.calvirio.surveys.SurveyArguments
import com.calvirio.surveys.prepare
import com.calvirio.utils.AprimoFileViewModel
import com.calvirio.utils.DateHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.NotificationHelper
import com.newrelic.agent.android.NewRelic
import java.util.Date

class HomeActivity : ZimmerActivity() {
  private val checkInViewModel: CheckInViewModel by viewModels()
  private val aprimoFileViewModel: AprimoFileViewModel by viewModels()
  private val educationViewModel: EducationViewModel by viewModels()
  private val patientViewModel: PatientViewModel by viewModels()
  private val patientConfigViewModel: PatientConfigViewModel by viewModels()

  override val viewResID: Int? = null
  private var lastEngagement: Fragment? = null

  override val viewType: ViewType = ViewType.CURVED_HEADER

  override fun onInitialize() {
    NotificationHelper.registerDevice(this)

    // An event is recorded only when at least one file was deleted, so a count of zero logs
    // nothing.
    aprimoFileViewModel.clearOldCache().observe(this, {
      if (it > 0) {
        val eventAttributes = mutableMapOf<String, Any>()
        eventAttributes["FilesDeleted"] = it
        NewRelic.recordCustomEvent("CacheCleanUp", "CacheCleanUp", eventAttributes)
      }
    })

    educationViewModel.getEducationList()
    patientConfigViewModel.patientConfig.observe(this, { resource ->
      if(resource is Resource.Success) {
        loadFragment(TabsFragment(), true)
      } else {
        DialogHelper.timeOutDialog(this)
      }
    })
    checkEngagements()
  }

  override fun onBackPressed() {
    // Back presses go only to backButtonPressedListener and the default back handling is never
    // called, so with no listener set, back does nothing.
    backButtonPressedListener?.onBackButtonPressed()
  }

  private fun checkEngagements() {
    if(!patientViewModel.isPainTrackingEnabled()) return

    checkInViewModel.checkInState.observe(this, {
      val view: ZimmerFragment? = when (it) {
        is CheckInState.CheckInLoading -> {
          // Touch is disabled only while check-in loads; each other listed state turns it back on.
          enableTouch(false)
          null
        }
        is CheckInState.CheckInNotRequired -> {
          enableTouch(true)
          null
        }
        is CheckInState.CheckInWelcome -> {
          enableTouch(true)
          CheckInWelcomeFragment()
        }
        is CheckInState.CheckInDisclaimer -> {
          enableTouch(true)
          // The welcome state adds its fragment without removing the previous one, but this state
          // and the start state remove it first.
          lastEngagement?.let { fragment ->
            removeFragment(fragment)
          }
          CheckInPolicyFragment()
        }
        is CheckInState.CheckInStart -> {
          enableTouch(true)
          val arguments: SurveyArguments?
          val checkInOptions = it.painAndOpioid
          // An ad hoc check-in starts at the current time, formatted as an ISO date-time, with no
          // time signature and with exit texts. A scheduled one uses the to-do date, time and tick
          // signature, with resume off and the welcome screen shown.
          if(it.adHocCheckIn) {
            arguments = SurveyArguments(
              questionnaireId = checkInOptions.questionnaireId,
              questionnaireStartDateString = DateHelper.DATE_TIME_ISO_FORMAT.format(Date()),
              questionnaireStartTimeSignature = null,
              title = R.string.checkin_welcome_title,
              exitTitle = R.string.checkin_exit_title,
              exitText = R.string.checkin_exit_text)
          } else {
            arguments = SurveyArguments(
              questionnaireId = checkInOptions.questionnaireId,
              questionnaireStartDateString = checkInOptions.todoDateTime,
              questionnaireStartTimeSignature = checkInOptions.todoTickSignature,
              title = R.string.checkin_welcome_title,
              resume = false,
              showWelcomeScreen = true)
          }

          lastEngagement?.let { fragment ->
            removeFragment(fragment)
          }
          CheckInFragment().apply { prepare(arguments) }
        }
        else -> {
          // Unlisted states add nothing and leave touch as it was.
          null
        }
      }

      // Only a non-null fragment replaces lastEngagement, so the loading and not-required states
      // keep the earlier reference.
      view?.let { fragment ->
        lastEngagement = fragment
        addFragment(fragment)
      }
    })

    checkInViewModel.initializeCheckIn(false)
  }
}
