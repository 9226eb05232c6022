/*
 * Sends the SDE data as a PUT request whose body is the base class's identity body, plus a pageId
 * when one is given. On success, it copies the session id and visitor id from the response into
 * the shared params cache and passes the parsed response to the callback on the main thread.
 * Unlike the engagement request, it does not read or require engagement details.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import android.text.TextUtils
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.sdk.MonitoringParams
import org.json.JSONObject

/**
 * This class is the actual request that is send to the server.
 * It Extends BaseMonitoringRequest in which the request is built and sent.
 *
 * there is an important function: buildRequestBody.
 */
class SendSdeRequest(context: Context, identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?,
                     val callback: SdeCallback)
    : BaseMonitoringRequest(context, identities, monitoringParams) {

    private val KEY_PAGE_ID = "pageId"

    override fun getRequest(): HttpRequest = HttpPutRequest(buildRequestUrl())

    override fun getRequestUrl(): String = context.resources.getString(R.string.send_sde_url)

    override fun handleResponse(response: String) {
        val sendDataResponse = EngagementWithSession(response)

        // The returned ids replace the cached ones, so later requests add these as vid and sid in
        // buildRequestUrl.
        sendDataResponse.sessionId.let { paramsCache?.sessionId = it }
        sendDataResponse.visitorId.let { paramsCache?.visitorId = it }
        MonitoringFactory.monitoring.postOnMainThread {
            callback.onSuccess(LPSdeResponse(sendDataResponse))
        }

    }

    override fun buildRequestBody(identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?): JSONObject {

        // get the ECS identities body from the baseClass
        val requestBody = super.buildRequestBody(identities, monitoringParams)

        // A null or empty pageId leaves the key out of the body; the explicit null check lets the
        // next line read pageId without a safe call.
        if (!TextUtils.isEmpty(monitoringParams?.pageId) && monitoringParams?.pageId != null) {
            requestBody.put(KEY_PAGE_ID, monitoringParams.pageId)
        }

        return requestBody
    }

    /**
     * This is reached once the base class's retries are used up, and the error is delivered to the
     * callback on the main thread.
     */
    override fun callErrorCallback(monitoringErrorType: MonitoringErrorType, exception: Exception?) {
        MonitoringFactory.monitoring.postOnMainThread{
            callback.onError(monitoringErrorType, exception)
        }
    }

}
