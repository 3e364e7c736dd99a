package com.calvirio.network.videovisit

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

import kotlinx.parcelize.Parcelize

/**
 * primaryClinician is null only when clinicians is empty. It is not parcelled and is recomputed
 * from clinicians and primaryClinicianId when the object is recreated.
 */
@Parcelize
data class VideoVisit(
  @SerializedName("videoVisitId")
  val visitId: Int,
  @SerializedName("scheduledStartDateTime")
  val startDateTime: Date,
  @SerializedName("scheduledDurationMinutes")
  val durationMinutes: Int,
  @SerializedName("clinicians")
  val clinicians: List<Clinician>,
  @SerializedName("instructions")
  val instructions: String?,
  @SerializedName("primaryClinicianId")
  val primaryClinicianId: Int,
  @SerializedName("calendarSummary")
  val calendarSummary: String,
  @SerializedName("calendarLocation")
  val calendarLocation: String,
  @SerializedName("calendarDescription")
  val calendarDescription: String
) : Parcelable {

  // Falls back to the first clinician when none matches the primary id.
  // A getter: Gson creates the object without running initializers.
  val primaryClinician get() = clinicians.find { it.id == primaryClinicianId }
    ?: clinicians.firstOrNull()

  // Clinician names with the primary clinician first.
  val sortedClinicians: List<String>
    get() {
      // Sorting descending puts true before false. The sort is stable, so the others keep their
      // order. Example: ids [1, 2, 3] with primary 2 give [2, 1, 3]. If no id matches, the order
      // is unchanged.
      val comparator: (Pair<Boolean, String>) -> Boolean = { it.first }
      return clinicians.map { (it.id == primaryClinicianId) to it.name }
        .sortedByDescending(comparator)
        .map { it.second }
    }
}
