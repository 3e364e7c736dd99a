/*
 * Provides a base activity that builds one shared layout: a toolbar above a content frame, into
 * which the subclass's layout or a default one is inflated, with the fragment container added when
 * that layout lacks it. Touch input can be switched off through a local broadcast. An inactivity
 * timer is restarted on resume and on each user interaction, and cancelled on pause; when it
 * fires, it sends the user to login with a cleared task. Back and help presses go to the innermost
 * visible fragment that implements the matching listener. Permission results are split by request
 * code between one registered callback and the permissions helper.
 */
package com.calvirio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calvirio.login.LoginActivity
import com.calvirio.utils.BackButtonPressedListener
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.utils.LanguageContextWrapper
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.TouchAware
import com.calvirio.widgets.CurvedHeaderToolbar

/**
 * Local broadcast action heard by each instance between its onCreate and onDestroy; the boolean
 * extra below decides whether touches are dispatched.
 */
const val ACTION_ENABLE_TOUCH = "com.zimmerbiomet.calvirio.enable_touch"
/**
 * Boolean extra of that broadcast; when it is absent, the receiver reads true, so a bare broadcast
 * re-enables touch.
 */
const val ACTION_ENABLE_TOUCH_VALUE = "com.zimmerbiomet.calvirio.enable_touch.value"

/**
 * Inactivity period after which an activity that is not [ZimmerActivity.NoTimeout] returns to login.
 */
private const val INACTIVITY_TIMEOUT_MILLIS = 15 * 60 * 1000L

/**
 * Base of every screen: the curved-header toolbar, the fragment container (id 2131362178), touch
 * blocking, permissions, the language wrap and the inactivity timeout.
 */
abstract class ZimmerActivity : AppCompatActivity(), TouchAware, HideKeyboard {

    /**
     * CURVED_HEADER makes the toolbar visible at creation; NO_HEADER, the default, sets it to
     * GONE, which also zeroes the content top padding.
     */
    enum class ViewType { CURVED_HEADER, NO_HEADER }

    /**
     * Marks an activity that the inactivity timeout leaves alone.
     */
    interface NoTimeout

    /**
     * The content layout; null gives the plain fragment container layout.
     */
    protected open val viewResID: Int? = null

    open val viewType: ViewType = ViewType.NO_HEADER

    var backButtonPressedListener: BackButtonPressedListener? = null

    var noToolbarChanges = false
        @JvmName("noToolbarChangesUpdate") set

    // Property forms of the toolbar setters below, for callers that assign them (the JVM names keep the setters free).
    var hasBackIcon: Boolean
        /**
         * False when there is no toolbar or no icon view, because the safe calls then give null
         * and null is not equal to true.
         */
        @JvmName("hasBackIconValue") get() = toolbar?.findViewById<View>(R.id.toolbarBackIcon)?.isVisible == true
        @JvmName("hasBackIconUpdate") set(value) = setHasBackIcon(value)
    var hasHelpIcon: Boolean
        @JvmName("hasHelpIconValue") get() = toolbar?.findViewById<View>(R.id.toolbarHelpIcon)?.isVisible == true
        @JvmName("hasHelpIconUpdate") set(value) = setHasHelpIcon(value)
    var includeContentTopPadding: Boolean
        /**
         * Returns the requested flag, not the padding actually applied: the flag can be true while
         * the padding is 0 because the toolbar is hidden.
         */
        @JvmName("includeContentTopPaddingValue") get() = includeTopPadding
        @JvmName("includeContentTopPaddingUpdate") set(value) = setIncludeContentTopPadding(value)
    /**
     * Returns the last resource id passed to setToolbarTitleString, even when there is no toolbar
     * to show it.
     */
    var toolbarTitleString: Int?
        @JvmName("toolbarTitleStringValue") get() = titleString
        @JvmName("toolbarTitleStringUpdate") set(value) = setToolbarTitleString(value)
    private var titleString: Int? = null

    // The tabs host resets it for the next tab without applying it: the tab applies it as it shows the toolbar.
    internal var includeTopPadding = true
    /**
     * While false, dispatchTouchEvent swallows every touch event before any view sees it.
     */
    private var touchEnabled = true
    private var permissionCallback: ((Array<out String>, IntArray) -> Unit)? = null
    /**
     * Created on first use, so it is built only after the activity exists.
     */
    private val permissionsHelper by lazy { PermissionsHelper(this) }
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * NEW_TASK together with CLEAR_TASK removes the activities of the current task, so back cannot
     * return to the screen that timed out; the TIMEOUT extra tells login why it opened.
     */
    private val timeout = Runnable {
        startActivity(Intent(this, LoginActivity::class.java).putExtra("TIMEOUT", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    private val touchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            enableTouch(intent.getBooleanExtra(ACTION_ENABLE_TOUCH_VALUE, true))
        }
    }

    /**
     * Looked up on every access; when the layout has no toolbar, this is null and every toolbar
     * setter below does nothing.
     */
    private val toolbar: CurvedHeaderToolbar? get() = findViewById(R.id.zimmerToolbar)

    /**
     * Subclass hook called last in onCreate, after the layout, toolbar, padding and touch receiver
     * are in place, so subclasses can find their views here.
     */
    protected open fun onInitialize() = Unit

    /**
     * Applies the chosen language as an override configuration, which keeps the activity a visual context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // applyOverrideConfiguration has to be called before the activity first uses its
        // resources, which is why this runs here and not in onCreate.
        applyOverrideConfiguration(LanguageContextWrapper.updateLanguage(newBase, EncryptedPreferences.getLocale()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zimmer_activity)
        val content = findViewById<FrameLayout>(R.id.zimmerContent)
        // The subclass layout, or the default one, is inflated into the content frame; if it has
        // no view with the container id, an empty FrameLayout with that id is appended, so the
        // fragment transaction classes have a target.
        layoutInflater.inflate(viewResID ?: R.layout.base_fragment_activity, content, true)
        if (content.findViewById<View>(2131362178) == null) {
            content.addView(FrameLayout(this).apply { id = 2131362178 })
        }
        toolbar?.apply {
            // Toolbar visibility is set from viewType before the padding is computed, because the
            // padding reads it.
            visibility = if (viewType == ViewType.CURVED_HEADER) View.VISIBLE else View.GONE
            findViewById<View>(R.id.toolbarBackIcon).setOnClickListener { onBackPressed() }
            findViewById<View>(R.id.toolbarHelpIcon).setOnClickListener { onHelpButtonPressed() }
        }
        // With the default flag true and a curved header, the content gets a top padding of
        // toolbar_height; with NO_HEADER, the toolbar is GONE and the padding is 0.
        setIncludeContentTopPadding(includeTopPadding)
        // Registered once per creation and unregistered in onDestroy, so a stopped activity still
        // follows touch broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(touchReceiver, IntentFilter(ACTION_ENABLE_TOUCH))
        onInitialize()
    }

    override fun onResume() {
        super.onResume()
        ZimmerApplication.getApp().currentActivity = this
        // Called directly so that each resume starts a fresh timeout.
        onUserInteraction()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling on pause means time spent in the background never triggers the timeout; the
        // next resume starts the full period again.
        timeoutHandler.removeCallbacks(timeout)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(touchReceiver)
        // Unregistered before super so no broadcast arrives during teardown; the application
        // clears its current activity only if it is still this one.
        ZimmerApplication.getApp().clearCurrentActivity(this)
        super.onDestroy()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Each interaction removes the pending timeout and posts a new one 900,000 ms ahead, so
        // the timer measures time since the last touch or key; for NoTimeout activities it only
        // cancels.
        timeoutHandler.removeCallbacks(timeout)
        if (this !is NoTimeout) timeoutHandler.postDelayed(timeout, INACTIVITY_TIMEOUT_MILLIS)
    }

    /**
     * When touch is disabled, this returns true without dispatching, so the event counts as
     * consumed and no view receives it; otherwise, normal dispatch decides.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = !touchEnabled || super.dispatchTouchEvent(ev)

    override fun enableTouch(enable: Boolean) {
        touchEnabled = enable
    }

    override fun hideVKB() {
        // Without a focused view there is no window token to hide from, so the method returns
        // without doing anything.
        val view = currentFocus ?: return
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * ViewModelProvider(this) scopes the model to the activity, so fragments that fetch the same
     * class through here share one instance.
     */
    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T = ViewModelProvider(this)[modelClass]

    @JvmOverloads
    fun loadFragment(fragment: Fragment, addToBackStack: Boolean = false) =
        supportFragmentManager.commit { LoadFragmentTransaction(fragment, addToBackStack)(this) }

    /**
     * The fragment is tagged with its simple class name, so two added fragments of the same class
     * share a tag.
     */
    fun addFragment(fragment: Fragment) = supportFragmentManager.commit { AddFragmentTransaction(fragment)(this) }

    fun removeFragment(fragment: Fragment) = supportFragmentManager.commit { RemoveFragmentTransaction(fragment)(this) }

    /**
     * Routes the toolbar help icon to the shown fragment that listens for it.
     */
    open fun onHelpButtonPressed(): Boolean =
        shownListener(supportFragmentManager, HelpButtonPressedListener::class.java)?.onHelpButtonPressed() ?: false

    /**
     * Back goes first to the shown fragment that listens for it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Default back handling runs when no visible fragment implements the listener, because the
        // safe call then yields null.
        shownListener(supportFragmentManager, BackButtonPressedListener::class.java)?.onBackButtonPressed() ?: super.onBackPressed()
    }

    /**
     * The most recently added visible fragment (children first) that is a [T].
     */
    private fun <T> shownListener(fm: FragmentManager, type: Class<T>): T? = fm.fragments.asReversed()
        .filter { it.isVisible }
        .firstNotNullOfOrNull { shownListener(it.childFragmentManager, type) ?: it.takeIf(type::isInstance)?.let(type::cast) }

    fun setHasBackIcon(show: Boolean) {
        // No-op when there is no toolbar or no back icon view.
        toolbar?.findViewById<View>(R.id.toolbarBackIcon)?.isVisible = show
    }

    fun setHasHelpIcon(show: Boolean) {
        toolbar?.findViewById<View>(R.id.toolbarHelpIcon)?.isVisible = show
    }

    fun setIncludeContentTopPadding(include: Boolean) {
        includeTopPadding = include
        // Example: include true with the toolbar GONE gives 0, and include true with the toolbar
        // visible gives toolbar_height pixels; the flag is stored first, so a later showToolbar
        // can reapply it.
        val top = if (include && toolbar?.isVisible == true) resources.getDimensionPixelSize(R.dimen.toolbar_height) else 0
        findViewById<View>(R.id.zimmerContent)?.setPadding(0, top, 0, 0)
    }

    fun setToolbarTitleString(@StringRes title: Int?) {
        titleString = title
        // A null id clears the title to an empty string instead of leaving the old text.
        toolbar?.title = title?.let { getString(it) } ?: ""
        relayoutTitle()
    }

    fun setToolbarTitleImage(@DrawableRes image: Int?) {
        // Title text and image are separate views; both are re-measured after either changes.
        toolbar?.titleImage = image
        relayoutTitle()
    }

    // A title set while the tabs lay out their page would keep its old (0 px) width: measure it again once that is done.
    private fun relayoutTitle() {
        toolbar?.post { listOf(R.id.toolbarTitle, R.id.toolbarTitleImage).forEach { toolbar?.findViewById<View>(it)?.requestLayout() } }
    }

    fun setToolbarBackground(@DrawableRes background: Int) {
        toolbar?.background = background
    }

    fun setToolbarStartIcon(@DrawableRes icon: Int, onClick: () -> Unit) {
        // The supplied lambda is wrapped, so the toolbar receives its own click callback.
        toolbar?.setStartIcon(icon) { onClick() }
    }

    fun clearToolbarStartIcon() {
        toolbar?.clearStartIcon()
    }

    fun showToolbar(show: Boolean) {
        toolbar?.isVisible = show
        // Padding is recomputed from the stored flag, so hiding the toolbar removes the top
        // padding and showing it restores the padding when the flag is true.
        setIncludeContentTopPadding(includeTopPadding)
    }

    fun setNoToolbarChanges(noChanges: Boolean) {
        // Method form of the noToolbarChanges assignment; it only stores the flag.
        noToolbarChanges = noChanges
    }

    /**
     * Shows or hides the bottom tab bar of the home tabs, where there is one.
     */
    fun showBottomNav(show: Boolean) {
        findViewById<View>(R.id.tabsBottomNavigation)?.isVisible = show
    }

    /**
     * True only if each listed permission is granted; an empty array gives true, since all over no
     * elements is true.
     */
    fun checkPermission(permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The lambda is adapted to the helper's granted interface; the results of that request come
     * back through onRequestPermissionsResult.
     */
    fun checkAndRequest(permissions: Array<String>, granted: () -> Unit) =
        permissionsHelper.checkAndRequest(permissions, ZimmerActivityPermissionGranted(granted))

    fun requestPermissionsAndRegisterCallback(permissions: Array<String>, callback: (Array<out String>, IntArray) -> Unit) {
        // Only one callback is held, so a second request made before the first result replaces it,
        // and later results with this code go to the newer callback.
        permissionCallback = callback
        requestPermissions(permissions, PERMISSIONS_REGISTERED_CALLBACK)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with the registered-callback code go only to the stored callback; every other
        // code is passed to the permissions helper.
        if (requestCode == PERMISSIONS_REGISTERED_CALLBACK) {
            permissionCallback?.invoke(permissions, grantResults)
        } else {
            permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private companion object {
        /**
         * Request code that marks results for the stored callback rather than the permissions
         * helper.
         */
        const val PERMISSIONS_REGISTERED_CALLBACK = 7
    }
}
