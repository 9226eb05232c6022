package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementWithSession

/**
 * What the app gets of a send-SDE answer.
 */
class LPSdeResponse(sendDataResponse: EngagementWithSession) {
  val sessionId = sendDataResponse.sessionId
  val visitorId = sendDataResponse.visitorId
}
