package com.evdedex.monitoring.model

import org.json.JSONObject

/**
 * The monitoring back end's answer: session and visitor ids and the engagements offered, if any.
 */
class EngagementWithSession(json: String) {
  private val jsonObject = JSONObject(json)

  val sessionId: String? = jsonObject.optString(ModelKeyNames.SESSION_ID, null)
  val visitorId: String? = jsonObject.optString(ModelKeyNames.VISITOR_ID, null)

  /**
   * Null when the answer has no engagement details.
   */
  val engagementDetailsList: List<EngagementDetails>? =
    jsonObject.optJSONArray(ModelKeyNames.ENGAGEMENT_DETAILS)
      ?.let { details -> (0 until details.length()).map { EngagementDetails(details.getJSONObject(it)) } }
      ?.ifEmpty { null }
}
