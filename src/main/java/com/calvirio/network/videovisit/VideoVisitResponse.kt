/*
 * Wraps the visit list, which is read from the videoVisits JSON key.
 */
package com.calvirio.network.videovisit

import com.google.gson.annotations.SerializedName

data class VideoVisitResponse(
  @SerializedName("videoVisits")
  val visits: List<VideoVisit>
)
