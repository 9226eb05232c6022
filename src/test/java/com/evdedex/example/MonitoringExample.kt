package com.evdedex.example

import android.os.Looper
import com.evdedex.infra.ICallback
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.requests.GetEngagementRequest
import com.evdedex.monitoring.requests.GetWelcomeMessageRequest
import com.evdedex.monitoring.requests.SendSdeRequest
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The library's example, run by `mvn -B test -Pexample` against the stub server of stubs/ (see README):
 * what an app does, printing what came back.
 */
@RunWith(RobolectricTestRunner::class)
class MonitoringExample {

  private val brandId = "12345678"
  private var done = false

  private fun answered(text: String) {
    println(text)
    done = true
  }

  private fun waitForAnswer(until: () -> Boolean = { done }) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!until() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idle()
    }
    done = false
  }

  @Test
  fun run() {
    ShadowLog.stream = System.out
    val context = RuntimeEnvironment.getApplication()
    val monitoring = MonitoringFactory.monitoring

    monitoring.initMonitoring(context, brandId, "example-install-1", object : ICallback<MonitoringParamsCache, Exception> {
      override fun onSuccess(cache: MonitoringParamsCache) =
        answered("Monitoring started: shark=${cache.sharkDomain} idp=${cache.idpDomain} acCdn=${cache.acCdnDomain}")
      override fun onError(error: Exception) = answered("Monitoring did not start: $error")
    })
    waitForAnswer()

    val identities = listOf(LPMonitoringIdentity("consumer-42", "https://issuer.example"), LPMonitoringIdentity(null, null))
    val home = MonitoringParams(null, JSONArray(listOf("https://shop.example/home")), null)
    GetEngagementRequest(context, identities, home, object : EngagementCallback {
      override fun onSuccess(response: LPEngagementResponse) = answered(
        "Engagement: session=${response.sessionId} visitor=${response.visitorId} engagements=" +
          response.engagementDetailsList?.map { "${it.engagementId} (campaign ${it.campaignId}, connector ${it.connectorId})" })
      override fun onError(errorType: MonitoringErrorType, error: Exception?) = answered("Engagement failed: $errorType $error")
    }).execute()
    waitForAnswer()
    println("Cache: session=${monitoring.paramsCache.sessionId} visitor=${monitoring.paramsCache.visitorId} connector=${monitoring.paramsCache.connectorId}")

    val cart = MonitoringParams("checkout", null, JSONArray("""[{"type":"cart","total":42.5,"currency":"EUR"}]"""))
    SendSdeRequest(context, identities, cart, object : SdeCallback {
      override fun onSuccess(response: LPSdeResponse) = answered("SDE sent: session=${response.sessionId} visitor=${response.visitorId}")
      override fun onError(errorType: MonitoringErrorType, error: Exception?) = answered("SDE failed: $errorType $error")
    }).execute()
    waitForAnswer()

    GetWelcomeMessageRequest("win-1").execute()
    waitForAnswer { monitoring.welcomeMessageMap.containsKey(brandId) }
    val welcome = monitoring.welcomeMessageMap[brandId]
    println("Welcome message: ${welcome?.text} (${welcome?.messageFrequency}), quick replies: " +
      welcome?.messageOptions?.map { "${it.displayText} -> ${it.value} ${it.metadata} ${it.style}" })
  }
}
