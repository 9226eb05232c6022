/*
 * Sends a POST request for an engagement and reports the result to the callback on the main
 * thread. The request body is the base class's identity body plus a clientProperties object
 * describing the device and app. On success, the response's session id and visitor id go into the
 * shared params cache, which buildRequestUrl later appends to request URLs as vid and sid. The
 * connector id of the first engagement also goes into that cache. A response without engagement
 * details is reported as PARAMETER_MISSING instead of success.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback
import org.json.JSONObject

/**
 * This class is the actual request that is send to the server.
 * It Extends BaseMonitoringRequest in which the request is built and sent.
 *
 * there are two important functions:
 * 1. getRequestUrl()-> which returns the request url. it comes from the resources in this SDK.
 * 2. buildRequestBody -> which invokes it's parents behaviour and adds the ClientProperties element to it.
 *
 *
 */
class GetEngagementRequest(context: Context, identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, val callback: EngagementCallback) : BaseMonitoringRequest(context, identities, monitoringParams) {

    private val TAG: String = GetEngagementRequest::class.java.simpleName

    companion object {
        private const val OS_ANDROID = "ANDROID"
        private const val DEVICE_FAMILY_MOBILE = "MOBILE"
        private const val KEY_OS = "os"
        private const val KEY_OS_VERSION = "osVersion"
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_DEVICE_FAMILY = "deviceFamily"
        private const val KEY_CLIENT_PROPERTIES = "clientProperties"
    }

    /**
     * execute calls this once per run; on an account-not-loaded error the base class rebuilds the
     * URL of this same request object before retrying.
     */
    override fun getRequest(): HttpRequest = HttpPostRequest(buildRequestUrl())

    override fun getRequestUrl(): String = context.resources.getString(R.string.get_engagement_url)

    override fun handleResponse(response: String) {
        val engagementWithSession = EngagementWithSession(response)

        // Both ids are cached before the connector id check, so they stay stored even when the
        // details list is missing and the error callback fires instead.
        paramsCache?.sessionId = engagementWithSession.sessionId
        paramsCache?.visitorId = engagementWithSession.visitorId

        // Only the first engagement's connector id is kept; a null details list makes the !!
        // throw, and the catch turns that into a PARAMETER_MISSING error with no success callback.
        try {
            //set connectorid to the paramcache
            val engagementDetails = engagementWithSession.engagementDetailsList!![0]
            paramsCache?.connectorId = engagementDetails.connectorId
        } catch (npe: NullPointerException) {
            callErrorCallback(MonitoringErrorType.PARAMETER_MISSING, IllegalArgumentException("No connecterid because EngagementDetails is null"))
            return
        }

        // Both success and error callbacks are posted to the main thread, so they never run on the
        // network callback's thread.
        MonitoringFactory.monitoring.postOnMainThread {
            callback.onSuccess(LPEngagementResponse(engagementWithSession))
        }

    }

    override fun callErrorCallback(monitoringErrorType: MonitoringErrorType, exception: Exception?) {
        MonitoringFactory.monitoring.postOnMainThread{
            callback.onError(monitoringErrorType, exception)
        }

    }

    /**
     * The resulting body looks like
     * {"identities":[...],"entryPoints":...,"engagementAttributes":...,"clientProperties":{"os":"ANDROID","osVersion":"<release>","appVersion":"<versionName>","deviceFamily":"MOBILE"}}.
     */
    override fun buildRequestBody(identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?): JSONObject {
        // get the ECS identities body from the baseClass
        val getEngagementBody = super.buildRequestBody(identities, monitoringParams)
        // add the clientProperties to the ECS body.
        getEngagementBody.put(KEY_CLIENT_PROPERTIES, buildClientProperties())

        return getEngagementBody
    }

    private fun buildClientProperties(): JSONObject {
        val clientProperties = JSONObject()
        clientProperties.put(KEY_OS, OS_ANDROID)
        clientProperties.put(KEY_OS_VERSION, Build.VERSION.RELEASE)

        // If the app's own package lookup throws NameNotFoundException, appVersion is sent as
        // "Unavailable" rather than failing the request.
        var version: String?
        try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            version = "Unavailable"
        }
        clientProperties.put(KEY_APP_VERSION, version)

        clientProperties.put(KEY_DEVICE_FAMILY, DEVICE_FAMILY_MOBILE)

        return clientProperties
    }

}
