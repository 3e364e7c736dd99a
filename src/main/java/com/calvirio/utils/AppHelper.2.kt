package com.calvirio.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.calvirio.R
import com.calvirio.network.Resource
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

val TextView?.textOrEmpty: String
    get() = this?.text?.toString().orEmpty()

@JvmName("textOrEmptyOf")
fun TextView?.getTextOrEmpty(): String = textOrEmpty

fun not(property: KMutableProperty0<Boolean>): ReadOnlyProperty<Any, Boolean> =
    object : ReadOnlyProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, kProperty: KProperty<*>): Boolean {
            return !property.get()
        }
    }


fun RecyclerView.getChildViewHolderFromPosition(position: Int): RecyclerView.ViewHolder? {
    return getChildAt(position)
        ?.takeIf { it.parent != null }
        ?.let { getChildViewHolder(it) }
}

fun Context?.dpToPx(dp: Int) = this?.resources?.displayMetrics?.density?.times(dp) ?: 0f

inline fun Number.dpToPx(ctx: Context?) = ctx.dpToPx(toInt())

fun Context?.spToPx(sp: Int) = this?.resources?.displayMetrics?.scaledDensity?.times(sp) ?: 0f

// Plain-call forms of the three above, for callers that pass the receiver first.
@JvmName("dpToPxIn")
fun dpToPx(ctx: Context?, dp: Int) = ctx.dpToPx(dp)

@JvmName("dpToPxOf")
fun dpToPx(dp: Number, ctx: Context?) = dp.dpToPx(ctx)

@JvmName("spToPxIn")
fun spToPx(ctx: Context?, sp: Int) = ctx.spToPx(sp)

inline fun <reified T> tag(): String? = T::class.simpleName

fun FragmentTransaction.backwardAnimations() =
    setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)

fun FragmentTransaction.forwardAnimations() =
    setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

// Plain-call forms of the two above, for callers that pass the transaction first.
@JvmName("backwardAnimationsOn")
fun backwardAnimations(transaction: FragmentTransaction) = transaction.backwardAnimations()

@JvmName("forwardAnimationsOn")
fun forwardAnimations(transaction: FragmentTransaction) = transaction.forwardAnimations()

fun View.inflater(): LayoutInflater = LayoutInflater.from(context)

fun RecyclerView.ViewHolder.inflater(): LayoutInflater = itemView.inflater()

@JvmName("inflaterOf")
fun inflater(view: View) = view.inflater()

fun Throwable.toZimmerError(): ZimmerError<Any?> = ZimmerError<Any?>(
    (this as? VolleyError)?.networkResponse?.statusCode ?: -1,
    cause = this as? VolleyError
)

fun Flow<Resource<String>>.decodeBitmap(): Flow<Bitmap?> = map {
    if (it is Resource.Success) BitmapFactoryInstrumentation.decodeFile(it.data) else null
}.flowOn(Dispatchers.Default)

@JvmName("decodeBitmapOf")
fun decodeBitmap(flow: Flow<Resource<String>>) = flow.decodeBitmap()

fun Date.asCalendar() = Calendar.getInstance().also { it.time = this }

inline fun <T> T.substituteWhen(substitute: T, `when`: (T) -> Boolean): T =
    if (`when`(this)) substitute else this

inline val Float.isWhole get() = ceil(this.toDouble()).toFloat() == floor(this.toDouble()).toFloat()

inline val Int.half get() = (this / 2f).roundToInt()

@JvmName("halfOf")
fun Int.getHalf() = half

inline fun Float.roundIfWhole(): Any = if (isWhole) this.roundToInt() else this

inline fun String.unquote() = this.replace("\"", "")

inline fun <T> T.applyIf(condition: Boolean, block: T.() -> Unit): T =
    this.apply { if (condition) block() }
