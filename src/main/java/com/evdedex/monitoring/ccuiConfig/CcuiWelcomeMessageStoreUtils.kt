package com.evdedex.monitoring.ccuiConfig

import com.evdedex.infra.model.MessageOption
import com.evdedex.infra.model.deserializeStyleFromJson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dotted keys are looked up as literal top-level names; org.json does not walk into nested
 * objects.
 */
private const val KEY_DISPLAY_TEXT = "text"
private const val KEY_VALUE = "action.value"
private const val KEY_METADATA = "action.metadata"

/**
 * from json object to [MessageOption].
 *
 * @return parsed [MessageOption]
 */
private fun JSONObject.optionFromJson(): MessageOption {
  val displayText = optString(KEY_DISPLAY_TEXT)
  val value = optString(KEY_VALUE)
  // Missing metadata becomes an empty array, so the option never carries null.
  val metaData = optJSONArray(KEY_METADATA) ?: JSONArray()
  val style = deserializeStyleFromJson()
  return MessageOption(displayText, value, metaData, style)
}

/**
 * Extension function to convert Json array to list of message options.
 *
 * @return parsed options as list of [MessageOption]
 */
fun JSONArray.toMessageOptions(): List<MessageOption> {
  return (0 until length())
    .asSequence()
    .map { getJSONObject(it) }
    .map { it.optionFromJson() }
    .toList()
}
