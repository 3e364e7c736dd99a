/*
 * Shows the statistics tab as a Compose screen built from LiveData in activity-scoped view models.
 * Health stats pass through unchanged unless the patient has Persona IQ but no Persona IQ details,
 * in which case an empty last-update entry is appended. Today's steps are shown as a
 * locale-formatted number. The data picks the collection source that the help dialog describes,
 * and the Google Fit permission result is passed to StatsFragmentProcess.
 */
package com.calvirio.stats

import android.app.Activity
import android.content.Intent
import android.icu.text.NumberFormat
import android.view.View
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.map
import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE
import com.calvirio.login.HealthDataViewModel
import com.calvirio.login.PatientConfigViewModel
import com.calvirio.network.stats.CollectionSource
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.Detail
import com.calvirio.network.stats.PeriodType
import com.calvirio.stats.compose.StatsList
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.HelpButtonPressedListener

class TabStatsFragment : ZimmerFragment(), HelpButtonPressedListener {

  override val viewResID = R.layout.fragment_embed_compose

  private val patientConfigViewModel by activityViewModels<PatientConfigViewModel>()
  private val healthDataViewModel by activityViewModels<HealthDataViewModel>()
  /**
   * Created lazily so the activity-scoped view model is first read when the helper is first used.
   */
  private val statsFragmentProcess by lazy { StatsFragmentProcess(healthDataViewModel) }

  /**
   * Read by onHelpButtonPressed to pick the dialog text; set both by StatsList's tab callback and
   * on each recomposition from the data.
   */
  var selectedTab: CollectionSource = CollectionSource.WEARABLE

  override fun onBindViewModel(view: View) {
    val compose = (view as ComposeView)
    compose.setContent {
      // Placeholder Detail with only period and data type set and every value, including the
      // created date, left null.
      fun emptyUpdate(type: DataType) = Detail(PeriodType.LAST_UPDATE, type, null, null, createdDate = null)

      AppCompatTheme {
        val statisticDetailResponse = healthDataViewModel.healthStats
          .map { detailResponse ->
            if (detailResponse == null ||
              !(patientConfigViewModel.hasPersonaIQ &&
                detailResponse.details.none { detail -> detail.dataType.collectionSource == CollectionSource.PERSONA_IQ })
            ) {
              detailResponse
            } else {
              // Persona IQ patients without Persona IQ data get a placeholder last-update detail
              detailResponse.copy(details = ArrayList(detailResponse.details + emptyUpdate(DataType.MAX_STEPS)))
            }
          }
          .observeAsState()

        // Formats with the default locale, so 12345 shows as "12,345" under a US English locale.
        val stepCount = statsFragmentProcess
          .getTodaysSteps(requireContext())
          .map { NumberFormat.getInstance().format(it) }
          .observeAsState()

        // PERSONA_IQ whenever any detail belongs to it, otherwise WEARABLE, including when the
        // response is still null; recomposition overwrites a tab picked through the callback.
        selectedTab = derivedStateOf<CollectionSource> {
          if (statisticDetailResponse.value?.details?.any { it.dataType.collectionSource == CollectionSource.PERSONA_IQ } == true) {
            CollectionSource.PERSONA_IQ
          } else {
            CollectionSource.WEARABLE
          }
        }.value

        // The last two lambdas record a tab the user picks and show a passed dialog with this
        // fragment's child fragment manager and no tag.
        StatsList(
          stepCount.value,
          statisticDetailResponse.value,
          { selectedTab = it },
          { it.show(childFragmentManager, null) }
        )
      }
    }
  }

  override fun onResume() {
    super.onResume()

    // Runs against the host activity to set up the toolbar with the stats title and a help icon.
    withZimmerActivity {
      includeContentTopPadding = true
      toolbarTitleString = R.string.stats
      hasHelpIcon = true
      showToolbar(true)
    }
  }

  override fun onHelpButtonPressed(): Boolean {
    if (selectedTab == CollectionSource.PERSONA_IQ) {
      DialogHelper.alertDialog(
        activity as Activity,
        R.string.stats_info,
        R.string.gen_okay,
        R.string.piq_pwe_pme_information_modal,
        R.drawable.ic_question_circle
      )
    } else {
      DialogHelper.alertDialog(
        activity as Activity,
        R.string.stats_info,
        R.string.gen_okay,
        R.string.stats_help_android,
        R.drawable.ic_question_circle
      )
    }
    // Reports the press as handled whichever dialog was shown.
    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Other request codes are left to the superclass call above.
    if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
      statsFragmentProcess.onGoogleSignInResult(activity as Activity, resultCode)
    }
  }
}
