package com.evdedex.sdk

import org.json.JSONArray

/**
 * What the app sends with a monitoring request: the page, the entry points and the engagement
 * attributes (SDEs).
 */
class MonitoringParams(val pageId: String?, val entryPoints: JSONArray?, val engagementAttributes: JSONArray?)
