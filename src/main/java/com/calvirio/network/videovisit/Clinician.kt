/*
 * Parcelable clinician record parsed from JSON, where the id arrives under the key clinicianId.
 */
package com.calvirio.network.videovisit

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Clinician(
  @SerializedName("clinicianId")
  val id: Int,
  @SerializedName("name")
  val name: String
) : Parcelable
