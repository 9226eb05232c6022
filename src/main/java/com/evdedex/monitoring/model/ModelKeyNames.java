/*
 * Holds the key names for session, visitor, page, engagement, campaign, context, conversation,
 * status and connector values as public static strings.
 */
package com.evdedex.monitoring.model;

/**
 * The fields are static but not final, so code can reassign a key at runtime and later readers see
 * the new value.
 */
public class ModelKeyNames {

    public static String SESSION_ID = "sessionId";

    public static String VISITOR_ID = "visitorId";

    public static String PAGE_ID = "pageId";

    public static String ENGAGEMENT_DETAILS = "engagementDetails";

    public static String CAMPAIGN_ID = "campaignId";

    public static String ENGAGEMENT_ID = "engagementId";

    public static String ENGAGEMENT_REVISION = "engagementRevision";

    public static String CONTEXT_ID = "contextId";

    public static String CONVERSATION_ID = "conversationId";

    public static String STATUS = "status";

    public static String CONNECTOR_ID = "connectorId";
}
