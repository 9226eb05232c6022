/*
 * Fetches the engagement-window configuration for one window id and caches its welcome message per
 * brand. `execute` builds the URL from the monitoring params cache and hands an HTTP GET to
 * `HttpHandler`. The success callback parses the response body. Request failures are only logged.
 * Parsing takes `json.welcomeMessage`, turns it into an `LPWelcomeMessage` or null, and writes
 * that result into the shared welcome-message map under the current brand id.
 */
package com.evdedex.monitoring.requests

import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType
import com.evdedex.monitoring.Command
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.ccuiConfig.toMessageOptions
import org.json.JSONObject

/**
 * This class is responsible for GET http request of the engagement window configuration.
 */
class GetWelcomeMessageRequest(private val windowId: String): Command {

  companion object {
    private const val TAG = "GetWelcomeMessageRequest"
    /**
     * The placeholders are filled in order with the CDN domain, the brand id and the window id. If
     * the params cache is null, both cache values are formatted as the text "null".
     */
    private const val WINDOW_CONFIG_URL = "https://%1\$s/api/account/%2\$s/configuration/engagement-window/window-confs/%3\$s?v=1.0"
    private const val IS_ENABLE_KEY = "isEnabled"
    private const val WHEN_TO_PRESENT_KEY = "whenToPresent"
    private const val FREQUENCY_EVERY_TIME_VALUE = "EVERY_TIME"
    private const val TEXT_KEY = "text"
    private const val QUICK_REPLIES_KEY = "quickReplies"
    private const val JSON_KEY = "json"
    private const val WELCOME_MESSAGE_KEY = "welcomeMessage"
  }

  /**
   * Read once when the request is constructed, so later changes to the factory's cache are not
   * seen by this instance.
   */
  private var mParamsCache: MonitoringParamsCache? = MonitoringFactory.monitoring.getParamsCache()

  override fun execute() {
    val windowConfUrl = getRequestUrl()

    LPLog.d(TAG, "windowConfig request url: $windowConfUrl")
    val request = HttpGetRequest(windowConfUrl, LPTraceType.ACCDN_WINDOW_CONFIG_REQ).apply {
      callback = object : ICallback<String, Exception> {
        override fun onSuccess(response: String) {
          LPLog.d(TAG, "windowConfUrl response: $response")
          // Parsing runs inside the HTTP callback, and its own try/catch keeps malformed JSON from
          // reaching the caller.
          parseWindowConfigResponse(response)
        }

        override fun onError(exception: Exception) {
          LPLog.e(
            tag = TAG,
            errCode = ErrorCode.ERR_0000016E,
            message = "Failed to get windowConf welcome message.",
            throwable = exception
          )
        }
      }
    }

    HttpHandler.execute(request)
  }

  private fun parseWindowConfigResponse(windowConfigResponse: String) {
    try {
      // Parse the json string
      val windowConfigJson = JSONObject(windowConfigResponse)
      val jsonObj = windowConfigJson.optJSONObject(JSON_KEY)
      val welcomeMsgJson = jsonObj?.optJSONObject(WELCOME_MESSAGE_KEY)
      LPLog.d(tag = TAG, message = "welcomeMessage: $welcomeMsgJson")


      // Null covers two cases: the `welcomeMessage` object is absent, or it is present but
      // disabled.
      val welcomeMessageObject: LPWelcomeMessage? =
        if (welcomeMsgJson != null) parseWelcomeMessageFromJson(welcomeMsgJson)
        else null

      // Cache welcome message
      val brandId: String? = mParamsCache?.getBrandId()
      // Without a brand id there is no map key, so the parsed result is discarded.
      if (brandId != null) {
        val welcomeMessageMap = MonitoringFactory.monitoring.getWelcomeMessageMap()
        // A null value is stored as well, which replaces any earlier message for this brand.
        welcomeMessageMap[brandId] = welcomeMessageObject
        LPLog.d(tag = TAG, message = "Stored welcome message ($welcomeMessageObject) from ccui")
      }
    } catch (exception: Exception) {
      LPLog.e(
        tag = TAG,
        errCode = ErrorCode.ERR_0000016F,
        message = "Failed to parse configured welcome message.",
        throwable = exception
      )
    }
  }

  private fun parseWelcomeMessageFromJson(wmJson: JSONObject): LPWelcomeMessage? {
    val isEnable = wmJson.optBoolean(IS_ENABLE_KEY)
    // `optBoolean` returns false when `isEnabled` is missing, so an absent flag means no welcome
    // message.
    if (!isEnable) return null

    val welcomeMessageText = wmJson.optString(TEXT_KEY)
    val welcomeMessageObject = LPWelcomeMessage(welcomeMessageText)
    val whenToPresent = wmJson.optString(WHEN_TO_PRESENT_KEY, "")
    // Only the exact string "EVERY_TIME" selects every conversation. Any other value, including a
    // missing key (read as ""), falls back to first-time only.
    welcomeMessageObject.messageFrequency =
      if (FREQUENCY_EVERY_TIME_VALUE == whenToPresent) {
        LPWelcomeMessage.MessageFrequency.EVERY_CONVERSATION
      } else {
        LPWelcomeMessage.MessageFrequency.FIRST_TIME_CONVERSATION
      }

    // A missing `quickReplies` array gives an empty list. A non-object element makes
    // `getJSONObject` throw, and that is logged by the parse catch.
    welcomeMessageObject.messageOptions = wmJson.optJSONArray(QUICK_REPLIES_KEY)?.toMessageOptions() ?: emptyList()
    return welcomeMessageObject
  }


  private fun getRequestUrl(): String {
    return String.format(WINDOW_CONFIG_URL, mParamsCache?.getAcCdnDomain(), mParamsCache?.getBrandId(), windowId)
  }
}
