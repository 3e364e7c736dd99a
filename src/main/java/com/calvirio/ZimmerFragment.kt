/*
 * Gives subclass fragments a shared lifecycle: onCreateView inflates the layout named by
 * viewResID, then onViewCreated hands that view to onBindViewModel, so binding always runs after
 * the view exists. Touch, keyboard and permission calls are passed to the host activity when it is
 * a ZimmerActivity, and do nothing when it is not. activityCallback is only stored here, for
 * subclasses to read.
 */
package com.calvirio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.calvirio.network.Resource
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.TouchAware

/**
 * Base of every fragment: inflates [viewResID], then binds it in [onBindViewModel]; reaches its
 * [ZimmerActivity] for touch, keyboard and permissions.
 */
abstract class ZimmerFragment : Fragment(), TouchAware, HideKeyboard {

    /**
     * Layout resource that onCreateView inflates each time the view is created.
     */
    abstract val viewResID: Int

    /**
     * Called from onViewCreated after super, with the freshly inflated view, and again each time
     * the view is recreated.
     */
    abstract fun onBindViewModel(view: View)

    /**
     * Null while detached or when the host is another activity type, which turns every forwarder
     * below into a no-op.
     */
    val zimmerActivity: ZimmerActivity? get() = activity as? ZimmerActivity

    var activityCallback: ZimmerFragmentCallback? = null

    /**
     * Runs [block] with the activity; null when there is none.
     */
    fun <T> zimmerActivity(block: (ZimmerActivity) -> T): T? = zimmerActivity?.let(block)

    /**
     * Like zimmerActivity(block), but with the activity as receiver and no result.
     */
    fun withZimmerActivity(block: ZimmerActivity.() -> Unit) {
        zimmerActivity?.block()
    }

    fun setZimmerFragmentCallback(callback: ZimmerFragmentCallback) {
        activityCallback = callback
    }

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(viewResID, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindViewModel(view)
    }

    override fun enableTouch(enable: Boolean) {
        zimmerActivity?.enableTouch(enable)
    }

    override fun hideVKB() {
        zimmerActivity?.hideVKB()
    }

    fun checkAndRequest(permission: String, granted: PermissionsHelper.PermissionGranted) {
        // Adapts the interface to a lambda; only the granted path is passed on.
        zimmerActivity?.checkAndRequest(arrayOf(permission)) { granted.permissionGranted() }
    }

    fun checkAndRequest(permission: String, granted: () -> Unit) {
        zimmerActivity?.checkAndRequest(arrayOf(permission), granted)
    }

    /**
     * Delegates to the LiveData extension observeWithTouch; the JVM name is given explicitly for
     * Java callers.
     */
    @JvmName("observeLiveDataWithTouch")
    fun <T> observeWithTouch(live: LiveData<Resource<T>>, owner: LifecycleOwner, observer: Observer<Resource<T>>) =
        live.observeWithTouch(owner, observer)
}
