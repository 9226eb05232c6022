package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementWithSession

/**
 * What the app gets of a get-engagement answer.
 */
class LPEngagementResponse(engagementWithSession: EngagementWithSession) {
  val sessionId = engagementWithSession.sessionId
  val visitorId = engagementWithSession.visitorId
  val engagementDetailsList = engagementWithSession.engagementDetailsList
}
