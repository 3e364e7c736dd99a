/*
 * Holds the string, button and icon resource ids for an action dialog, two display flags and an
 * optional Intent, and makes them Parcelable. writeToParcel and createFromParcel form a pair: the
 * reader takes the same seven values back in the same order the writer put them in.
 */
package com.calvirio.widgets

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

data class ActionDetails(
    val title: Int,
    val message: Int,
    val button: Int,
    val icon: Int,
    val showClose: Boolean = true,
    val isAnimated: Boolean = false,
    val action: Intent? = null
) : Parcelable {
    /**
     * Lets callers pass an Intent without naming arguments, while showClose stays true and
     * isAnimated stays false.
     */
    constructor(titleRes: Int, messageRes: Int, actionLabelRes: Int, iconRes: Int, actionIntent: Intent?) :
        this(title = titleRes, message = messageRes, button = actionLabelRes, icon = iconRes, action = actionIntent)

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(title)
        out.writeInt(message)
        out.writeInt(button)
        out.writeInt(icon)
        // Booleans are stored as ints, 1 or 0; reading treats any non-zero value as true.
        out.writeInt(if (showClose) 1 else 0)
        out.writeInt(if (isAnimated) 1 else 0)
        out.writeParcelable(action, flags)
    }

    companion object CREATOR : Parcelable.Creator<ActionDetails> {
        /**
         * Reads must stay in exactly the order writeToParcel writes, or values shift into the
         * wrong fields.
         */
        override fun createFromParcel(parcel: Parcel): ActionDetails = ActionDetails(
            title = parcel.readInt(),
            message = parcel.readInt(),
            button = parcel.readInt(),
            icon = parcel.readInt(),
            showClose = parcel.readInt() != 0,
            isAnimated = parcel.readInt() != 0,
            action = parcel.readParcelable(ActionDetails::class.java.classLoader)
        )

        override fun newArray(size: Int): Array<ActionDetails?> = arrayOfNulls(size)
    }
}
