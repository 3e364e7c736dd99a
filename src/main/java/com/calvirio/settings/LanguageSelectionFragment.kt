package com.calvirio.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.network.config.LanguageApi
import com.calvirio.resource.strings.LanguageSupport
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.LanguageUtil
import com.calvirio.utils.TouchAware
import java.util.Locale

class LanguageSelectionFragment : ZimmerFragment(), TouchAware {
    override val viewResID: Int = R.layout.fragment_language_select

    /**
     * Read on first access, so it must not be touched before arguments are set. requireArguments()
     * throws if there is no bundle, and a missing key reads as false.
     */
    private val recreateOnChange: Boolean by lazy {
        requireArguments().getBoolean(LANGUAGE_SELECTION_RECREATE_ON_CHANGE)
    }

    private val loadLanguageList: Boolean by lazy {
        requireArguments().getBoolean(LANGUAGE_SELECTION_LOAD_LANGUAGES)
    }

    /**
     * Stays null until the API list arrives. While it is null, saveLanguage() does nothing, so
     * confirming has no effect.
     */
    private var localeIdMap: Map<String, Int>? = null
    private var selectedLocale: Locale = Locale.getDefault()

    /**
     * onRadioButtonClicked
     * Simple radio button click listener that will toggle the confirm button
     * and save the clicked view's tag as the [selectedLocale].
     * @param clickedView The view that was clicked
     * @return void
     */
    private val onRadioButtonClicked = View.OnClickListener { clickedView ->
        clickedView.tag.let { tag ->
            if (tag is String) {
                // A tag that is not a String leaves the previous selection in place.
                selectedLocale = Locale.forLanguageTag(tag)
            }
        }
        // Confirm is enabled only when the pick differs from the current default. Tapping the
        // current language again disables it.
        val localeDiffers = Locale.getDefault() != selectedLocale
        view?.findViewById<Button>(R.id.languageSelectButton)?.apply {
            isEnabled = localeDiffers
        }
    }

    /**
     * onBindViewModel
     * Sets up the toolbar and populates the buttons
     * Either uses the locales from [LanguageSupport], or downloads a list of accepted
     * languages from the API
     * @see showConfirmationDialog
     * @param view The view to bind this viewModel to
     * @return void
     */
    override fun onBindViewModel(view: View) {
        withZimmerActivity {
            setHasBackIcon(true)
            setToolbarTitleString(R.string.settings_change_language)
            setIncludeContentTopPadding(false)
        }
        when (loadLanguageList) {
            false -> {
                val locales = LanguageSupport.availableLocales.sortedBy {
                    LanguageUtil.getSelectionString(it)
                }
                initializeViewWithLocales(locales)
            }
            else -> {
                activity?.let { activity ->
                    LanguageApi.getLanguages().observeWithTouch(activity, {
                        when(it) {
                            is Resource.Success -> {
                                // Get the tags to build the locale map for setting the user's locale and make
                                //  a map to reference when we set the user's language from the API via language code
                                val languages = it.data.languagesList
                                // Keys are the API codes as sent. If a code repeats, the last
                                // languageId wins.
                                val localeCodeMap = languages.map { language -> language.code to language.languageId }.toMap()
                                // Keeps the API order, unlike the local branch, which sorts by
                                // display string.
                                val localeList = localeCodeMap.keys.map{ string -> Locale.forLanguageTag(string) }

                                // Set the map and build the view after getting the live data
                                initializeViewWithLocales(localeList)
                                // Lookups later use selectedLocale.toLanguageTag(). An API code
                                // that changes when round-tripped through Locale.forLanguageTag is
                                // never found, and confirming then does nothing.
                                localeIdMap = localeCodeMap
                            }
                            is Resource.Error -> {
                                // Closing the error dialog leaves the screen.
                                DialogHelper.systemIssueDialog(activity) {
                                    activity.onBackPressed()
                                }
                            }
                            else -> Unit
                        }
                    })
                }
            }
        }

        // Setup the confirm button
        this.view?.findViewById<Button>(R.id.languageSelectButton)?.apply {
            setOnClickListener {
                showConfirmationDialog()
            }
        }
    }


    private fun initializeViewWithLocales(locales: List<Locale>) {
        // Add all the buttons from the parsed values to the view
        val defaultId = View.generateViewId()
        for (locale in locales) {
            // Inflate a radio button for the locale
            val radioButton = LayoutInflater.from(context)?.inflate(R.layout.item_language_radio_button, view?.findViewById<ViewGroup>(R.id.languageSelectList), false) as? RadioButton
            radioButton?.let {
                // Add the click listener, set the display text and datum tag to the language tag
                it.setOnClickListener(onRadioButtonClicked)
                it.text = LanguageUtil.getSelectionString(locale)
                it.tag = locale.toLanguageTag()
                // Locale equality includes country and variant, so "en" does not match "en-US".
                if (locale == Locale.getDefault()) {
                    it.id = defaultId
                    it.isFocusable = true
                }
                // Add to layout
                view?.findViewById<RadioGroup>(R.id.languageSelectList)?.addView(it)
            }
        }
        // Runs after all buttons are added so the id can be found.
        view?.findViewById<RadioGroup>(R.id.languageSelectList)?.check(defaultId)
        // make sure we scroll down to the last checked entry, i.e. what the user currently has set, for easy pinpointing
        view?.findViewById<RadioGroup>(R.id.languageSelectList)?.findViewById<View>(defaultId)?.parent?.requestChildFocus(
            view?.findViewById<RadioGroup>(R.id.languageSelectList)?.findViewById(defaultId), view?.findViewById<RadioGroup>(R.id.languageSelectList)?.findViewById(defaultId))
    }


    /**
     * Saves the selected locale and closes the fragment; either recreates the activity
     * or sets the activity's result to [CHANGED_LANGUAGE_CODE] to communicate that we're changing languages
     * @param none
     * @return void
     */
    private fun setLanguageAndExit() {
        // Saved before recreate or back so the rebuilt activity sees the new locale.
        EncryptedPreferences.locale = selectedLocale
        if (recreateOnChange) {
            // Recreate the activity on language change
            activity?.recreate()
        } else {
            activity?.setResult(CHANGED_LANGUAGE_CODE)
        }
        // Runs in both branches, so the fragment is always left after saving.
        activity?.onBackPressed()
    }


    /**
     * Show a pop up to confirm or cancel the language selection,
     * pulls string resource replacement for proper translated display
     * @return void
     */
    private fun showConfirmationDialog() {
        // Does nothing when the fragment is detached.
        context?.let {
            val activity = activity
            DialogHelper.customAlertDialog(activity,
                    message = String.format(it.getString(R.string.change_language_alert_message_android), selectedLocale.getDisplayLanguage(selectedLocale)),
                    title = it.getString(R.string.settings_change_language),
                    posButtonLabel = it.getString(R.string.change_language_confirm_button),
                    negButtonLabel = it.getString(R.string.messages_camera_cancel),
                    posClick = {
                        if (loadLanguageList) {
                            // An API-loaded choice must be accepted by the server before it is
                            // stored locally.
                            saveLanguage()
                        } else {
                            setLanguageAndExit()
                        }
                    },
                    negClick = {}
            )
        }
    }


    /**
     * Saves the selected language via the API and exits, or shows an error dialog on failure
     * @see setLanguageAndExit
     * @return void
     */
    private fun saveLanguage() {
        // Does nothing when the map is not loaded yet or the tag is not in it.
        localeIdMap?.get(selectedLocale.toLanguageTag())?.let { languageId ->
            activity?.let { activity ->
                LanguageApi.setLanguage(languageId).observeWithTouch(activity, { error ->
                    when(error) {
                        is Resource.Error -> {
                            // On failure the user stays here and can retry.
                            DialogHelper.systemIssueDialog(activity)
                        }
                        is Resource.Success -> {
                            setLanguageAndExit()
                        }
                        else -> Unit
                    }
                })
            }
        }
    }
}
