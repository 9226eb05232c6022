package com.evdedex.monitoring.model

import org.json.JSONObject

/**
 * One engagement offered to the visitor.
 */
class EngagementDetails(json: JSONObject) {
  val campaignId: String? = json.optString(ModelKeyNames.CAMPAIGN_ID, null)
  val engagementId: String? = json.optString(ModelKeyNames.ENGAGEMENT_ID, null)
  val engagementRevision: String? = json.optString(ModelKeyNames.ENGAGEMENT_REVISION, null)
  val contextId: String? = json.optString(ModelKeyNames.CONTEXT_ID, null)
  val conversationId: String? = json.optString(ModelKeyNames.CONVERSATION_ID, null)
  val status: String? = json.optString(ModelKeyNames.STATUS, null)
  val connectorId: String? = json.optString(ModelKeyNames.CONNECTOR_ID, null)
}
