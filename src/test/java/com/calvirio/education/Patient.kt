package com.calvirio.education

import android.app.Activity
import android.view.View
import com.calvirio.AppRun
import com.calvirio.backend.Store
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** What the education and routine tests share: the seeded patient's state in the backend, and screens opened as the system does. */
internal object Patient {
    const val SAFETY = "UserPolicy_Safety_Info"
    val store: Store get() = AppRun.backend.store()
    val user: Store.User get() = store.userByName("jordan.miller")
    val routineTick get() = "Exercises-401-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)

    /**
     * Logs in and returns home, with today's check-in done (so no check-in covers home), today's routine not
     * done, the safety information signed off or not, and [setUp] applied to the patient in the backend.
     */
    fun home(safetySigned: Boolean = true, setUp: Store.User.() -> Unit = {}): Activity {
        synchronized(store) {
            val u = user
            if (u.checkins.none { it.time().toLocalDate() == LocalDate.now() })
                u.checkins.add(Store.Checkin(LocalDateTime.now().withNano(0), 3))
            u.completed.remove(routineTick)
            if (safetySigned) u.signOffs[SAFETY] = JsonObject().apply {
                addProperty("optOut", true); addProperty("dismissed", false); addProperty("date", "2024-01-01T00:00:00")
            } else u.signOffs.remove(SAFETY)
            u.setUp()
        }
        return AppRun.loginAsPatient()
    }

    /** The screen [from] started last, created and resumed; its controller pauses and resumes it as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun open(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            .also { AppRun.idle() }
    }

    /** Does [action] and waits for the dialog it shows; returns the dialog's texts (empty when none showed). */
    fun dialogAfter(action: () -> Unit): List<String> {
        val before = ShadowDialog.getLatestDialog()
        action()
        AppRun.idle(5000) { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing }
            ?.let { AppRun.visibleTexts(it.window!!.decorView) } ?: emptyList()
    }

    fun tapInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
}
