package com.evdedex.infra.model

import org.json.JSONArray
import org.json.JSONObject

private const val KEY_STYLE = "style"

/**
 * A quick reply of a welcome message.
 */
data class MessageOption(val displayText: String, val value: String, val metadata: JSONArray, val style: JSONObject?)

/**
 * The option's style as given in its json, or null when it has none.
 */
fun JSONObject.deserializeStyleFromJson(): JSONObject? = optJSONObject(KEY_STYLE)
