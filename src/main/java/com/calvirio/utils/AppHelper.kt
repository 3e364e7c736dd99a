/*
 * Small Android helpers: rendering escaped HTML into TextViews, sizing start drawables,
 * broadcasting touch on/off, chaining LiveData requests, converting units, choosing fragment
 * animations and decoding bitmaps from a flow. The doUntilFailure overloads run a list of
 * Resource-producing steps one after another on one caller-owned MediatorLiveData. Each step
 * starts only after the previous one emits Success. Non-success values are passed straight
 * through. Many extensions have a @JvmName twin that takes the receiver as its first argument and
 * only forwards to it.
 */
package com.calvirio.utils

import com.calvirio.ACTION_ENABLE_TOUCH
import com.calvirio.ACTION_ENABLE_TOUCH_VALUE
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerApplication
import com.calvirio.network.Resource
import org.apache.commons.text.StringEscapeUtils
import android.graphics.Bitmap
import android.view.LayoutInflater
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.calvirio.R
import com.calvirio.network.ZimmerError
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

object AppHelper {

    /**
     * Newlines become escaped "&lt;br&gt;" before unescaping, so "a\nb" turns into "a<br>b" and
     * renders as a line break; a raw newline would collapse to a space in HTML. Entities already
     * in the text, such as "&lt;b&gt;", also become real tags. Flag 0 is the legacy parsing mode.
     */
    fun String.fromEscapedHtml(): Spanned {
        val unescaped = StringEscapeUtils.unescapeHtml4(this.replace("\n", "&lt;br&gt;"))
        return HtmlCompat.fromHtml(unescaped, 0)
    }

    // Plain-call forms of the member extensions here, for callers that pass the receiver first.
    @JvmName("fromEscapedHtmlOf")
    fun fromEscapedHtml(text: String) = text.fromEscapedHtml()

    @JvmName("goneIfEmptyOf")
    fun goneIfEmpty(view: TextView, text: String?) = view.goneIfEmpty(text)

    @JvmName("setStartCompoundDrawableWithSizeOf")
    fun setStartCompoundDrawableWithSize(view: TextView, context: Context, @DrawableRes drawableRes: Int, @DimenRes sizeDimen: Int) =
        view.setStartCompoundDrawableWithSize(context, drawableRes, sizeDimen)

    /**
     * Visibility is judged on the raw string, so null or "" hides the view, while text that
     * renders to nothing stays visible. Null leaves the previous text in place.
     */
    fun TextView.goneIfEmpty(text: String?) {
        text?.run {
            setText(fromEscapedHtml())
        }
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The view supplies only the context. LocalBroadcastManager delivers asynchronously, so
     * receivers see the flag after this returns.
     */
    fun enableTouch(view: View, enable: Boolean = true) {
        LocalBroadcastManager.getInstance(view.context).sendBroadcast(
            Intent(ACTION_ENABLE_TOUCH)
                .putExtra(ACTION_ENABLE_TOUCH_VALUE, enable)
        )
    }

    /**
     * getDimension gives pixels, truncated here, for example 24dp at density 2.5 gives 60. Bounds
     * must be set before setCompoundDrawablesRelative, which uses them as given. Any top, end or
     * bottom drawable is cleared. An unresolved drawable changes nothing.
     */
    fun TextView.setStartCompoundDrawableWithSize(context: Context, @DrawableRes drawableRes: Int, @DimenRes sizeDimen: Int) {
        val size = context.resources.getDimension(sizeDimen).toInt()
        ContextCompat.getDrawable(context, drawableRes)?.run {
            setBounds(0, 0, size, size)
            setCompoundDrawablesRelative(this, null, null, null)
        }
    }

    /**
     * Does nothing when there is no current activity or it is not a ZimmerActivity.
     */
    @JvmStatic
    fun hideVKB() {
        (ZimmerApplication.app.currentActivity as? ZimmerActivity)?.hideVKB()
    }

    /**
     * A null result can mean a null argument or a null returned by code.
     */
    fun <A, B, R> ifNotNull(a: A?, b: B?, code: (A, B) -> R): R? {
        return if (a != null && b != null) code(a, b) else null
    }

    fun <A, B, C, R> ifNotNull(a: A?, b: B?, c: C?, code: (A, B, C) -> R): R? {
        return if (a != null && b != null && c != null) code(a, b, c) else null
    }

    // Forwards every non-success result; on success detaches the source and hands over to the continuation.
    @Suppress("UNCHECKED_CAST")
    private fun <T> MediatorLiveData<Resource<Any>>.addAndContinue(action: () -> LiveData<Resource<T>>, continueWith: MediatorLiveData<Resource<Any>>.(Resource<Any>) -> Unit): MediatorLiveData<Resource<Any>> {
        // action() runs at once, so the step's source is created as soon as the chain reaches it;
        // values arrive only while the mediator has active observers.
        val live = action()
        addSource(live) {
            if (it is Resource.Success) {
                // Detaching before continuing keeps later emissions from this source from starting
                // the continuation twice. A failed source stays attached, so a later Success from
                // it still moves the chain on.
                removeSource(live)
                continueWith(it as Resource<Any>)
            } else {
                value = it as Resource<Any>
            }
        }
        return this
    }

    /**
     * Only the final step's Success is emitted; earlier successes are swallowed. After it, no
     * sources remain attached.
     */
    fun <A, B> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            addAndContinue(b) {
                value = it
            }
        }
    }

    /**
     * Longer overloads peel off the first step and recurse down to the two-step form: a Success,
     * then b Success, then c attached, and c's Success is set.
     */
    fun <A, B, C> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            doUntilFailure(b, c)
        }
    }

    /**
     * Shared JvmName is fine because the parameter counts differ.
     */
    @JvmName("doUntilFailureOn")
    fun <A, B> doUntilFailure(live: MediatorLiveData<Resource<Any>>, a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>) =
        live.doUntilFailure(a, b)

    @JvmName("doUntilFailureOn")
    fun <A, B, C> doUntilFailure(live: MediatorLiveData<Resource<Any>>, a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>) =
        live.doUntilFailure(a, b, c)

    @JvmName("doUntilFailureOn")
    fun <A, B, C, D, E, F, G> doUntilFailure(live: MediatorLiveData<Resource<Any>>, a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>, d: () -> LiveData<Resource<D>>, e: () -> LiveData<Resource<E>>, f: () -> LiveData<Resource<F>>, g: () -> LiveData<Resource<G>>) =
        live.doUntilFailure(a, b, c, d, e, f, g)

    fun <A, B, C, D> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>, d: () -> LiveData<Resource<D>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            doUntilFailure(b, c, d)
        }
    }

    fun <A, B, C, D, E> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>, d: () -> LiveData<Resource<D>>, e: () -> LiveData<Resource<E>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            doUntilFailure(b, c, d, e)
        }
    }

    fun <A, B, C, D, E, F> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>, d: () -> LiveData<Resource<D>>, e: () -> LiveData<Resource<E>>, f: () -> LiveData<Resource<F>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            doUntilFailure(b, c, d, e, f)
        }
    }

    fun <A, B, C, D, E, F, G> MediatorLiveData<Resource<Any>>.doUntilFailure(a: () -> LiveData<Resource<A>>, b: () -> LiveData<Resource<B>>, c: () -> LiveData<Resource<C>>, d: () -> LiveData<Resource<D>>, e: () -> LiveData<Resource<E>>, f: () -> LiveData<Resource<F>>, g: () -> LiveData<Resource<G>>): MediatorLiveData<Resource<Any>> {
        return addAndContinue(a) {
            doUntilFailure(b, c, d, e, f, g)
        }
    }
}

/**
 * Null view or null text yields "".
 */
val TextView?.textOrEmpty: String
    get() = this?.text?.toString().orEmpty()

@JvmName("textOrEmptyOf")
fun TextView?.getTextOrEmpty(): String = textOrEmpty

/**
 * Reads the property on every access, so a delegate like `by not(::visible)` follows later
 * changes.
 */
fun not(property: KMutableProperty0<Boolean>): ReadOnlyProperty<Any, Boolean> =
    object : ReadOnlyProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, kProperty: KProperty<*>): Boolean {
            return !property.get()
        }
    }


/**
 * Null when there is no layout manager or the position is not laid out. Views without a parent are
 * skipped before getChildViewHolder, which rejects views that are not its children.
 */
fun RecyclerView.getChildViewHolderFromPosition(position: Int): RecyclerView.ViewHolder? {
    return layoutManager?.findViewByPosition(position)
        ?.takeIf { it.parent != null }
        ?.let { getChildViewHolder(it) }
}

/**
 * Unrounded float: 16dp at density 3.0 gives 48f. A null context gives 0f.
 */
fun Context?.dpToPx(dp: Int) = this?.resources?.displayMetrics?.density?.times(dp) ?: 0f

/**
 * toInt truncates, so 1.5 is treated as 1dp.
 */
inline fun Number.dpToPx(ctx: Context?) = ctx.dpToPx(toInt())

/**
 * scaledDensity includes the user's font scale.
 */
fun Context?.spToPx(sp: Int) = this?.resources?.displayMetrics?.scaledDensity?.times(sp) ?: 0f

// Plain-call forms of the three above, for callers that pass the receiver first.
@JvmName("dpToPxIn")
fun dpToPx(ctx: Context?, dp: Int) = ctx.dpToPx(dp)

@JvmName("dpToPxOf")
fun dpToPx(dp: Number, ctx: Context?) = dp.dpToPx(ctx)

@JvmName("spToPxIn")
fun spToPx(ctx: Context?, sp: Int) = ctx.spToPx(sp)

/**
 * Null for anonymous classes.
 */
inline fun <reified T> tag(): String? = T::class.simpleName

/**
 * Order is enter, exit, popEnter, popExit: the new screen slides in from the left, and popping
 * reverses it.
 */
fun FragmentTransaction.backwardAnimations() =
    setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)

fun FragmentTransaction.forwardAnimations() =
    setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

// Plain-call forms of the two above, for callers that pass the transaction first.
@JvmName("backwardAnimationsOn")
fun backwardAnimations(transaction: FragmentTransaction) = transaction.backwardAnimations()

@JvmName("forwardAnimationsOn")
fun forwardAnimations(transaction: FragmentTransaction) = transaction.forwardAnimations()

/**
 * Uses the view's context, so its theme applies to inflated layouts.
 */
fun View.inflater(): LayoutInflater = LayoutInflater.from(context)

fun RecyclerView.ViewHolder.inflater(): LayoutInflater = itemView.inflater()

@JvmName("inflaterOf")
fun inflater(view: View) = view.inflater()

/**
 * The status code comes from this or its cause when either is a VolleyError with a response;
 * otherwise it is -1.
 */
fun Throwable.toZimmerError(): ZimmerError<Any?> = ZimmerError<Any?>(
    (this as? VolleyError ?: cause as? VolleyError)?.networkResponse?.statusCode ?: -1,
    cause = this as? VolleyError
)

/**
 * A Success payload is taken as a file path; every other state emits null. flowOn moves the
 * decoding off the collector's thread.
 */
fun Flow<Resource<String>>.decodeBitmap(): Flow<Bitmap?> = map {
    if (it is Resource.Success) BitmapFactoryInstrumentation.decodeFile(it.data) else null
}.flowOn(Dispatchers.Default)

@JvmName("decodeBitmapOf")
fun decodeBitmap(flow: Flow<Resource<String>>) = flow.decodeBitmap()

/**
 * A new Calendar in the default time zone and locale on each call.
 */
fun Date.asCalendar() = Calendar.getInstance().also { it.time = this }

/**
 * For example, count.substituteWhen(1) { it == 0 } turns 0 into 1.
 */
inline fun <T> T.substituteWhen(substitute: T, `when`: (T) -> Boolean): T =
    if (`when`(this)) substitute else this

/**
 * ceil equals floor only for integral values: 2.0f is true, 2.5f is false, NaN is false.
 */
inline val Float.isWhole get() = ceil(this.toDouble()).toFloat() == floor(this.toDouble()).toFloat()

/**
 * Halves round up: 5 gives 3, -5 gives -2.
 */
inline val Int.half get() = (this / 2f).roundToInt()

@JvmName("halfOf")
fun Int.getHalf() = half

/**
 * Returns Int 3 for 3.0f but 3.5f unchanged, so formatting shows no trailing ".0".
 */
inline fun Float.roundIfWhole(): Any = if (isWhole) this.roundToInt() else this

/**
 * Removes every double quote, not just the surrounding pair.
 */
inline fun String.unquote() = this.replace("\"", "")

/**
 * The receiver is returned whether or not the block ran.
 */
inline fun <T> T.applyIf(condition: Boolean, block: T.() -> Unit): T =
    this.apply { if (condition) block() }
