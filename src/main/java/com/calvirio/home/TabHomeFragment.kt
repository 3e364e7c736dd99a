/*
 * Builds the home tab: today's date, the surgery day count, education, survey and routine to-do
 * lists, adherence stats, a server alert banner, video-visit cards and banners, and the last pain
 * rating. Most sections observe patient config LiveData, pass it through ifProtocolAssigned to
 * reach an activity-scoped view model's LiveData, and write results into views found by id.
 * onBindViewModel wires the date, surgery count, health stats, to-do lists, alerts and pain
 * rating, while onResume refetches the to-do list, adherence and video visits on every resume.
 * Tapping an education leads through getCalendarEvent, getFile and handleFile, with touch disabled
 * while the event loads. The alert banner and the video-alert banner share one container and
 * divider, and each banner sets their visibility from the other banner's state.
 */
package com.calvirio.home

import android.annotation.SuppressLint
import android.content.Intent
import android.icu.text.NumberFormat
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.fragment.app.findFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.education.EducationViewModel
import com.calvirio.engagement.CheckInViewModel
import com.calvirio.login.CountryConfigurationViewModel
import com.calvirio.login.HealthDataViewModel
import com.calvirio.login.PatientConfigViewModel
import com.calvirio.login.PatientViewModel
import com.calvirio.network.Resource
import com.calvirio.network.calendar.EducationApi
import com.calvirio.network.calendar.TodoItem
import com.calvirio.network.patient.AlertApi
import com.calvirio.network.patient.ConfigApi
import com.calvirio.network.patient.ifProtocolAssigned
import com.calvirio.network.videovisit.VideoVisitsApi
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DateHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.FileResult
import com.calvirio.utils.Global
import com.calvirio.utils.SpannableHelper
import com.calvirio.utils.TouchAware
import com.calvirio.utils.areNotificationsEnabled
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.videovisit.VideoVisitActivity
import com.calvirio.videovisit.VideoVisitsViewModel
import com.calvirio.videovisit.inNextTenMinutes
import com.calvirio.widgets.ActionDetails
import com.calvirio.widgets.ActionDialogFragment
import com.calvirio.widgets.CollapsingTodoList
import com.calvirio.widgets.StatDetailsView
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.flow.collect

/**
 * Home tab fragment; it implements TouchAware, whose enableTouch and touchAware() are used to
 * block and restore taps around loading an education document.
 */
class TabHomeFragment : ZimmerFragment(), TouchAware {

    //region view models
    private val patientViewModel: PatientViewModel by activityViewModels()
    /**
     * Every view model is obtained with activityViewModels, so these instances and their data are
     * shared with the host activity and its other fragments, and they outlive a recreated fragment
     * view.
     */
    private val patientConfigViewModel: PatientConfigViewModel by activityViewModels()
    private val todoListViewModel: TodoListViewModel by activityViewModels()
    private val educationViewModel: EducationViewModel by activityViewModels()
    private val healthDataViewModel: HealthDataViewModel by activityViewModels()
    /**
     * Internal rather than private, so it can be reached from other code in the same module.
     */
    internal val checkInViewModel: CheckInViewModel by activityViewModels()
    private val videoVisitsViewModel: VideoVisitsViewModel by activityViewModels()
    private val countryConfigViewModel: CountryConfigurationViewModel by activityViewModels()
    //endregion

    //region Lifecycle
    private val phoneNumber by lazy {
        // With no country config, the number is empty, and the support dialogs below are not shown.
        countryConfigViewModel.countryConfig.map(PhoneNumberMapper()::apply)
    }

    /**
     * Lazy, so the activity-scoped view model is first read when an observer needs it, after the
     * fragment is attached.
     */
    private val patientConfig: LiveData<ConfigApi.PatientConfig> by lazy {
        patientConfigViewModel.patientConfigSuccess
    }

    /**
     * Set again on every resume, so it follows a change made in the system notification settings
     * while the app was in the background.
     */
    internal val notificationsEnabled = MutableLiveData<Boolean>()

    override val viewResID: Int = R.layout.fragment_tab_home

    override fun onBindViewModel(view: View) {
        this.view?.findViewById<TextView>(R.id.homeTabCurrentDate)?.text =
            DateHelper.getLongDate(Date())

        // When offline, only the connectivity dialog is shown here, and the health stats and
        // surgery count are skipped; the to-do lists, alerts and pain rating below are still set
        // up.
        if (!Global.isNetworkConnected(requireActivity())) {
            DialogHelper.internetCheckDialog(requireActivity())
        } else {
            getLastStatsDate()
            patientConfig.ifProtocolAssigned { patientViewModel.patient }
                .observe(this) {
                    // Negative daysSinceUntilSurgery means surgery is ahead. For -5 the count
                    // shows 5 with the days-until plural; for 3 it shows 3 with the days-since
                    // plural. A null patient or null value hides the whole block.
                    this.view?.findViewById<RelativeLayout>(R.id.surgeryDateContent)?.visibility =
                        it?.daysSinceUntilSurgery?.let { daysDifference ->
                            this.view?.findViewById<TextView>(R.id.homeTabDayCount)?.text =
                                NumberFormat.getInstance().format(abs(daysDifference))
                            // getQuantityString takes the absolute value as well, so the plural
                            // form matches the number displayed.
                            this.view?.findViewById<TextView>(R.id.homeTabDaysText)?.text = resources.getQuantityString(
                                if (daysDifference < 0) {
                                    R.plurals.days_until_surgery_pluralization
                                } else {
                                    R.plurals.days_since_surgery_pluralization
                                },
                                abs(daysDifference)
                            )
                            // The let block returns VISIBLE, which becomes the layout's
                            // visibility; the elvis branch gives GONE when there is no value.
                            View.VISIBLE
                        } ?: View.GONE
                }
        }
        // These setups are not skipped when the network is missing, unlike the health stats and
        // surgery count above.
        setupTodoList()
        updateAlertsView()
        setupPainRating()
    }

    override fun onResume() {
        // Re-enables touch on return, in case an education load disabled it before the user left
        // the screen.
        enableTouch(true)
        notificationsEnabled.value = requireContext().areNotificationsEnabled
        zimmerActivity(OnResumeToolbarSetup)
        // The to-do list is fetched only when a protocol is assigned and at least one of surveys,
        // educations or routines is enabled; with a protocol but all three disabled, nothing is
        // fetched.
        patientConfig.observe(this) {
            if (it.isProtocolAssigned &&
                (it.surveys.enabled ||
                        it.educations.enabled ||
                        it.routines.enabled)) {
                todoListViewModel.fetchTodoList()
            }
        }
        // Adherence and video visits are refetched on every resume so returning to the tab shows
        // current values.
        refreshAdherence()
        checkForVideoVisits()
        // The patient is reloaded only when checkAdHocRefresh returns true.
        if (patientViewModel.checkAdHocRefresh()) {
            patientViewModel.refreshPatient()
        }
        super.onResume()
    }

    //endregion

    //region todo list
    var homeEducationAdapter: HomeEducationAdapter? = null

    /**
     * Each list is observed with viewLifecycleOwner, so its observer is removed when the view is
     * destroyed and a recreated view does not receive duplicate updates.
     */
    private fun setupTodoList() {
        patientConfig.observe(viewLifecycleOwner) { config ->
            view!!.findViewById<View>(R.id.protocolAssignedGroup).visibility =
                    if (config.isProtocolAssigned) VISIBLE else GONE

            // The protocol group and the no-protocol view have opposite visibility, so exactly one
            // of them is shown for a given config.
            view!!.findViewById<View>(R.id.noProtocolAssigned).visibility =
                    if (config.isProtocolAssigned) GONE else VISIBLE

            // Compose content is set only when no protocol is assigned, since the view stays
            // hidden otherwise.
            if (!config.isProtocolAssigned) {
                view!!.findViewById<ComposeView>(R.id.noProtocolAssigned)
                    .setContent { TodoListThemeContent(this)() }
            }
        }

        // Education rows open their document through getCalendarEvent. Survey and routine rows
        // open their screens from their own adapters.
        patientConfig.ifProtocolAssigned { todoListViewModel.educationItems }
            .observe(viewLifecycleOwner) { educationList ->
                view?.findViewById<CollapsingTodoList>(R.id.tabHomeEducationList)
                    ?.setState(educationList, EducationAdapterSetup(this))
            }

        // Surveys and routines pass a shared setup object, while educations get a new
        // EducationAdapterSetup bound to this fragment.
        patientConfig.ifProtocolAssigned { todoListViewModel.surveyItems }
            .observe(viewLifecycleOwner) { surveyList ->
                view?.findViewById<CollapsingTodoList>(R.id.tabHomeSurveysList)
                    ?.setState(surveyList, SurveyAdapterSetup)
            }

        patientConfig.ifProtocolAssigned { todoListViewModel.routineItems }
            .observe(viewLifecycleOwner) { recoveryList ->
                view?.findViewById<CollapsingTodoList>(R.id.tabHomeRoutinesList)
                    ?.setState(recoveryList, RoutineAdapterSetup)
            }

        // Any non-null error from the to-do fetch shows the generic system issue dialog; a null
        // value shows nothing.
        patientConfig.ifProtocolAssigned { todoListViewModel.todoErrors }
            .observe(viewLifecycleOwner) {
                    it?.let { DialogHelper.systemIssueDialog(activity) }
        }
    }

    //endregion

    //region adherence stats
    private fun refreshAdherence() {
        // fetchStatisticDetails is called on each resume, and its result is observed with
        // viewLifecycleOwner so the observer ends with the current view.
        patientConfig.ifProtocolAssigned { todoListViewModel.fetchStatisticDetails() }
            .observe(viewLifecycleOwner) { adherence ->
                view?.findViewById<StatDetailsView>(R.id.tabHomeStatsDetails)?.let {
                    // Which stats are shown is set first, then their values, each in education,
                    // survey, exercise order.
                    it.setStats(
                        adherence.showEducation,
                        adherence.showSurvey,
                        adherence.showExercise
                    )
                    it.setStatValues(
                        adherence.educationValue,
                        adherence.surveyValue,
                        adherence.exerciseValue
                    )
                }
            }
    }
    //endregion

    //region updates
    private fun updateAlertsView() {
        // AlertApi.dismissed is shared state: once the user closes the banner, later binds of this
        // screen do not observe alerts at all.
        if (!AlertApi.dismissed) {
            AlertApi.alerts.observe(this) { result ->
                if (result is Resource.Success) {
                    // A success with at least one alert shows the container and the alert banner;
                    // only the first alert's message is used, through applyMessage.
                    if (result.data.isNotEmpty()) {
                        view?.findViewById<LinearLayout>(R.id.tabHomeAlertContainer)
                            ?.visibility = View.VISIBLE

                        view?.findViewById<View>(R.id.tabHomeAlert)
                            ?.visibility = View.VISIBLE

                        // The divider copies the video alert's visibility, so it appears only when
                        // both banners are shown; with the video alert GONE, the divider stays
                        // GONE.
                        view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility =
                            view!!.findViewById<View>(R.id.tabHomeVideoAlert).visibility

                        view?.findViewById<View>(R.id.tabHomeAlert)?.let {
                            // Closing hides this banner and the divider, then sets the container
                            // to the video alert's visibility, so the container stays open only
                            // while that banner is still showing.
                            it.findViewById<ImageButton>(R.id.tabHomeAlertClose)?.setOnClickListener {
                                view?.findViewById<View>(R.id.tabHomeAlert)?.visibility =
                                    View.GONE
                                view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility =
                                    View.GONE
                                view?.findViewById<LinearLayout>(R.id.tabHomeAlertContainer)?.visibility =
                                    view?.findViewById<View>(R.id.tabHomeVideoAlert)?.visibility
                                        ?: View.GONE
                                AlertApi.dismissed = true
                            }
                        }
                        val textView: TextView? = view?.findViewById<View>(R.id.tabHomeAlert)
                            ?.findViewById(R.id.tabHomeAlertMessage)

                        result.applyMessage(textView, view?.findViewById<View>(R.id.tabHomeAlert)?.findViewById(R.id.exclamation))

                    } else {
                        // An empty list hides this banner and the divider but leaves the container
                        // as it is, since the video alert may still need it.
                        view?.findViewById<View>(R.id.tabHomeAlert)?.visibility =
                            View.GONE
                        view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility =
                            View.GONE
                    }
                } else if (result is Resource.Error) {
                    // An error is handled like an empty list; loading results change nothing.
                    view?.findViewById<View>(R.id.tabHomeAlert)?.visibility =
                        View.GONE
                    view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility =
                        View.GONE
                }
            }
        }
    }
    //endregion

    //region Videovisits
    private fun checkForVideoVisits() {

        // onResume calls this each time, so the observers from the previous resume are removed
        // first; otherwise every resume would add one more and each emission would run all of
        // them.
        videoVisitsViewModel.todayVisit.removeObservers(this)
        videoVisitsViewModel.futureVisits.removeObservers(this)
        videoVisitsViewModel.tomorrowVisit.removeObservers(this)
        // Each fetch returns the view model's one LiveData, so the earlier resume's observer is
        // dropped from it before observing again.
        val videoVisitData = videoVisitsViewModel.fetchVideoVisits()
        videoVisitData.removeObservers(this)
        // The observer does nothing itself; it only keeps the fetch LiveData active while the
        // fragment is started.
        videoVisitData.observe(this) { }

        videoVisitsViewModel.todayVisit.observe(this) { visit ->

            visit?.let {
                // Today's visit shows a card with its start time, and the clinician rows only when
                // primaryClinician is set.
                view?.findViewById<View>(R.id.tabHomeVideoEvent)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tabHomeVideoEventTime)?.text =
                    getString(
                        R.string.videovisit_todaystask_appointment_time,
                        DateHelper.getTime(visit.startDateTime)
                    )
                val primaryClinician = visit.primaryClinician

                if (primaryClinician != null) {
                    view?.findViewById<TextView>(R.id.tabHomeVideoEventWith)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tabHomeVideoEventClinician)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tabHomeVideoEventClinician)?.text =
                        primaryClinician.name
                } else {
                    view?.findViewById<TextView>(R.id.tabHomeVideoEventWith)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tabHomeVideoEventClinician)?.visibility = View.GONE
                }

                // Tapping the card opens the video visit welcome screen; context is checked
                // because the click may arrive after the fragment is detached.
                view?.findViewById<View>(R.id.tabHomeVideoEvent)?.setOnDebounceClickListener {
                    context?.run {
                        startActivity(VideoVisitActivity.newWelcomeInstance(this, visit))
                    }
                }
                // Within ten minutes of the start, a join button replaces the caret; both the
                // button and the card open the same welcome screen.
                if (visit.inNextTenMinutes()) {
                    view?.findViewById<Button>(R.id.tabHomeVideoEventJoinButton)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(R.id.tabHomeVideoEventJoinButton)?.setOnDebounceClickListener {
                        context?.run {
                            startActivity(VideoVisitActivity.newWelcomeInstance(this, visit))
                        }
                    }
                    view?.findViewById<ImageView>(R.id.tabHomeVideoEventCaret)?.visibility = View.GONE
                } else {
                    view?.findViewById<Button>(R.id.tabHomeVideoEventJoinButton)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.tabHomeVideoEventCaret)?.visibility = View.VISIBLE
                }
            }

            // A null visit hides the card.
            if (visit == null) {
                view?.findViewById<View>(R.id.tabHomeVideoEvent)?.visibility = View.GONE
            }
        }

        // The group is hidden for an empty list, and the rows are rebuilt from scratch on each
        // emission.
        videoVisitsViewModel.futureVisits.observe(this) { visitList ->
            view?.findViewById<Group>(R.id.tabHomeComingUpGroup)?.visibility =
                if (visitList.isNotEmpty()) VISIBLE else GONE

            // Old rows are removed before inflating, so repeated emissions do not stack duplicate
            // rows.
            view?.findViewById<LinearLayout>(R.id.tabHomeVideoVisits)?.removeAllViews()

            LayoutInflater.from(activity).run {
                visitList.forEach {
                    // Inflating with the parent and attach set to false gives the row the parent's
                    // layout params without adding it; addView below adds it once.
                    val item = inflate(
                        R.layout.video_visit_item,
                        view?.findViewById<ViewGroup>(R.id.tabHomeVideoVisits),
                        false
                    )
                    item.findViewById<TextView>(R.id.videoVisitItemDate)?.text = getString(
                        R.string.videovisit_comingup_appointment_on,
                        DateHelper.getMonthDate(it.startDateTime)
                    )

                    // The row's own context is used, so the click does not depend on the fragment
                    // still being attached.
                    item.setOnDebounceClickListener { clicked ->
                        clicked.context.run {
                            startActivity(VideoVisitActivity.newWelcomeInstance(this, it))
                        }
                    }
                    view?.findViewById<LinearLayout>(R.id.tabHomeVideoVisits)
                        ?.addView(item)
                }
            }
        }

        // A null tomorrow visit changes nothing, so a banner that is already shown stays visible.
        videoVisitsViewModel.tomorrowVisit.observe(this) { visit ->

            visit?.let {
                // The banner is skipped for a visit that VideoVisitsApi reports as hidden; the
                // close button below records that through hideVideoAlert.
                val hideVideoAlert = VideoVisitsApi.shouldHideVideoAlert(visit)
                if (!hideVideoAlert) {
                    view!!.findViewById<View>(R.id.tabHomeVideoAlert).let { alertView ->
                        alertView.visibility = View.VISIBLE
                        alertView.findViewById<ImageView>(R.id.exclamation)?.run {
                            setImageResource(R.drawable.ic_icon_cal_white)
                        }

                        // A visit with no primary clinician fills the clinician slot of the
                        // message with an empty string.
                        val clinician = visit.primaryClinician?.name ?: ""
                        val time = DateHelper.getTime(visit.startDateTime)
                        val cta = getString(R.string.banner_comingup_appointment_viewdetails)
                        val prefix = getString(
                            R.string.banner_comingup_appointment,
                            clinician,
                            time
                        )

                        // The span starts at the space before the call to action. With a prefix of
                        // 30 characters and a call to action of 12, the text has 43 characters and
                        // the span covers 30 to 43, which is the space and the whole call to
                        // action.
                        alertView.findViewById<TextView>(R.id.tabHomeAlertMessage)?.text =
                            SpannableHelper.getBoldColorSpannable(
                                activity,
                                R.color.blue3,
                                "$prefix $cta",
                                prefix.length,
                                prefix.length + cta.length + 1
                            )

                        // Tapping anywhere on the banner opens the welcome screen for tomorrow's
                        // visit.
                        alertView.setOnDebounceClickListener { clicked ->
                            clicked.context.run {
                                startActivity(VideoVisitActivity.newWelcomeInstance(this, visit))
                            }
                        }
                        view?.findViewById<LinearLayout>(R.id.tabHomeAlertContainer)
                            ?.visibility = View.VISIBLE

                        // The divider mirrors the server alert banner, so it shows only when both
                        // banners are visible.
                        view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility =
                            view!!.findViewById<View>(R.id.tabHomeAlert).visibility

                        view?.findViewById<View>(R.id.tabHomeVideoAlert)?.let {
                            it.findViewById<ImageButton>(R.id.tabHomeAlertClose)?.setOnClickListener {
                                // Closing records the dismissal for this visit, hides the banner
                                // and divider, and keeps the container open only while the server
                                // alert banner is still visible.
                                VideoVisitsApi.hideVideoAlert(visit)
                                view?.findViewById<View>(R.id.tabHomeVideoAlert)?.visibility = View.GONE
                                view?.findViewById<View>(R.id.tabHomeAlertDivider)?.visibility = View.GONE
                                view?.findViewById<LinearLayout>(R.id.tabHomeAlertContainer)?.visibility =
                                    view?.findViewById<View>(R.id.tabHomeAlert)?.visibility
                                        ?: View.GONE
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Pain Rating
    @SuppressLint("SetTextI18n")
    private fun setupPainRating() {
        // With ad hoc pain tracking disabled, the group is hidden and no observer is added.
        if (!patientViewModel.isAdhocPainTrackingEnabled()) {
            view?.findViewById<Group>(R.id.tabHomePainRatingGroup)?.visibility = View.GONE
            return
        }

        patientConfig.ifProtocolAssigned { patientViewModel.patient }
            .observe(this) { items ->
                view?.findViewById<Group>(R.id.tabHomePainRatingGroup)?.visibility =
                    items?.painAndOpioid?.let { painAndOpioid ->
                        if (painAndOpioid.checkinAllowed) {
                            view?.findViewById<ImageView>(R.id.painRatingIconEnd)?.setImageResource(R.drawable.ic_icon_caret_right_teal_light)
                            view?.findViewById<View>(R.id.tabHomePainRatingView)?.setOnDebounceClickListener(InitializeCheckInClick(this))
                        } else {
                            view?.findViewById<ImageView>(R.id.painRatingIconEnd)?.setImageResource(R.drawable.ic_icon_lock)
                            view?.findViewById<View>(R.id.tabHomePainRatingView)?.setOnDebounceClickListener(PainRatingLockDialogClick(this))
                        }
                        painAndOpioid.run {
                            // A score of 7 shows as "7/10" with the date of the last check-in.
                            // When lastCheckin is null, the current date is shown instead.
                            if (lastPainScore != null) {
                                view?.findViewById<TextView>(R.id.painRatingTitle)?.text =
                                    "$lastPainScore/10"
                                val date = lastCheckin?.run {
                                    DateHelper.DATE_TIME_ISO_OFFSET_FORMAT.parse(this)
                                } ?: Date()
                                view?.findViewById<TextView>(R.id.painRatingDate)?.let {
                                    AppHelper.goneIfEmpty(
                                        it,
                                        DateHelper.getYearMonthDate(date)
                                    )
                                }
                            } else {
                                // Without a score, the row shows the empty-state text and hides
                                // the date.
                                view?.findViewById<TextView>(R.id.painRatingTitle)
                                    ?.setText(R.string.pain_rating_empty)
                                view?.findViewById<TextView>(R.id.painRatingDate)?.visibility =
                                    View.GONE
                            }
                        }
                        // The group is shown whenever painAndOpioid exists and hidden when it or
                        // the patient is null.
                        View.VISIBLE
                    } ?: View.GONE
            }
    }
    //endregion

    //region health
    private fun getLastStatsDate() {
        // A success hands the data to postHealthDataUpdate with the activity and this fragment; it
        // is skipped if the fragment is no longer attached to an activity.
        patientConfig.ifProtocolAssigned { healthDataViewModel.getHealthDataUpdate() }
            .observe(this) { result ->
                when (result) {
                    is Resource.Success -> {
                        activity?.let {
                            healthDataViewModel.postHealthDataUpdate(
                                it,
                                this,
                                result.data
                            )
                        }
                    }
                    is Resource.Error ->
                        when (result.error.statusCode) {
                            // For 400 and 404, the server's message is shown when it has text;
                            // otherwise the generic dialog is shown.
                            400, 404 -> {
                                val message = result.error.message
                                if (!message.isNullOrEmpty()) {
                                    DialogHelper.customIssueDialog(
                                        requireActivity(),
                                        message
                                    )
                                } else {
                                    DialogHelper.systemIssueDialog(requireActivity())
                                }
                            }
                            // A 401 shows the timeout dialog, and every other status shows the
                            // generic system issue dialog.
                            401 -> DialogHelper.timeOutDialog(requireActivity())
                            else ->
                                DialogHelper.systemIssueDialog(requireActivity())
                        }
                    is Resource.Loading -> Unit
                }
            }
    }
    //endregion

    //epub region
    fun getCalendarEvent(item: TodoItem) {
        // Each call observes a new LiveData for this event. Loading disables touch. An empty URL,
        // or a 404 or 422 error, re-enables touch and shows the missing-document dialog, while
        // other errors show the generic dialog. A URL is passed to getFile with touch still
        // disabled.
        educationViewModel.getEvent(item.eventId).observe(this) {
            when (it) {
                is Resource.Loading -> {
                    enableTouch(false)
                }
                is Resource.Success -> {
                    val eventData = it.data.url
                    if (TextUtils.isEmpty(eventData)) {
                        enableTouch(true)
                        noEpubFound(item)
                    } else {
                        getFile(item, it.data.url)
                    }
                }
                is Resource.Error -> {
                    enableTouch(true)
                    when (it.error.statusCode) {
                        404, 422 ->
                            noEpubFound(item)
                        else -> temporaryEpubIssue()
                    }
                }
            }
        }
    }

    private fun getFile(item: TodoItem, url: String?) {
        // TextUtils.isEmpty is true for null, so past this check url is non-null. The literal text
        // "null" is also treated as no URL.
        if (!TextUtils.isEmpty(url) && url != "null") {
            // launchWhenStarted suspends collection while the fragment is below STARTED and
            // cancels it when the lifecycle is destroyed.
            lifecycleScope.launchWhenStarted {
                educationViewModel.getFile(url!!).touchAware().collect {
                    handleFile(item, it)
                }
            }
        } else {
            enableTouch(true)
            noEpubFound(item)
        }
    }

    /**
     * Only a success marks the item completed, re-sorts the education list and redraws it; other
     * results change nothing. With no adapter set, only the item itself is updated.
     */
    fun educationPostedAsCompleted(item: TodoItem) {
        EducationApi.postEducationComplete(item).observe(this) {
            if (it is Resource.Success) {
                item.setCompleted(true)
                homeEducationAdapter?.reSort()
                homeEducationAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun noEpubFound(item: TodoItem) {
        // The dialog's callback posts the item as completed, so an education with no document does
        // not stay pending.
        DialogHelper.noEpubDialog(requireActivity()) {
            educationPostedAsCompleted(item)
        }
    }

    /**
     * Each emitted result is handled by a new GetFileCollector bound to this fragment and the
     * item.
     */
    private suspend fun handleFile(item: TodoItem, result: FileResult) = GetFileCollector(this, item).emit(result)

    private fun temporaryEpubIssue() {
        DialogHelper.systemIssueDialog(requireActivity())
    }
    //endregion

    private fun Resource.Success<Array<AlertApi.Alert>>.applyMessage(
        textView: TextView?,
        imageView: ImageView?
    ): TextView? {
        // Only the first alert is used; for an empty array nothing is changed and null is
        // returned.
        return data.getOrNull(0)?.let { alert ->
            textView?.apply {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                fun String.toDialIntent() = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$this"))

                // Links are added to the HTML text, keeping its own anchors. LinkMovementMethod is
                // what makes them respond to taps.
                text = DialogHelper.linkifyKeepingUrlSpans(AppHelper.fromEscapedHtml(alert.message))
                // Without this movement method, links in a TextView do not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()

                // Only the two base-station alert types get the special icon and a tap action; any
                // other type keeps the default icon and no click handler.
                when (alert.type) {
                    "Canary_BaseStationSetupIncomplete" -> {
                        imageView?.run {
                            setImageResource(R.drawable.ic_canary_icon)
                        }
                        // Each tap removes the earlier phoneNumber observer before observing
                        // again, so repeated taps do not stack observers that would each open a
                        // dialog.
                        setOnDebounceClickListener { view ->
                            phoneNumber.removeObservers(this@TabHomeFragment)
                            // The dialog is shown through the fragment found from the tapped view,
                            // using its child fragment manager.
                            phoneNumber.observe(this@TabHomeFragment) { phoneNumber ->
                                phoneNumber?.ifEmpty { null }?.let { number ->
                                    ActionDialogFragment.showActionDialog(
                                        view.findFragment<TabHomeFragment>().childFragmentManager,
                                        ActionDetails(
                                            titleRes = R.string.header_base_station_piq,
                                            messageRes = R.string.base_station_setup_piq,
                                            actionLabelRes = R.string.cta_call_support_piq,
                                            iconRes = R.drawable.ic_canary_base_station,
                                            actionIntent = number.toDialIntent()
                                        )
                                    )
                                }
                            }
                        }
                    }
                    "Canary_BaseStationLostContact" -> {
                        imageView?.run {
                            setImageResource(R.drawable.ic_canary_icon)
                        }
                        // Same as the setup case above, except for the message, which asks the
                        // user to reconnect the base station.
                        setOnDebounceClickListener { view ->
                            phoneNumber.removeObservers(this@TabHomeFragment)
                            phoneNumber.observe(this@TabHomeFragment) { phoneNumber ->
                                phoneNumber?.ifEmpty { null }?.let { number ->
                                    ActionDialogFragment.showActionDialog(
                                        view.findFragment<TabHomeFragment>().childFragmentManager,
                                        ActionDetails(
                                            titleRes = R.string.header_base_station_piq,
                                            messageRes = R.string.base_station_reconnect_piq,
                                            actionLabelRes = R.string.cta_call_support_piq,
                                            iconRes = R.drawable.ic_canary_base_station,
                                            actionIntent = number.toDialIntent()
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
