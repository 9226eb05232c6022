package com.evdedex.monitoring.requests

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.controller.DBEncryptionHelper
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.infra.utils.EncryptionVersion
import com.evdedex.monitoring.Command
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.sdk.MonitoringParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is responsible for building and sending the monitoring requests.
 *
 * NOTE: since the BaseMonitoringRequest is an abstract class, each request extends it and implements
 * the following functions:
 * - getRequest()
 * - getRequestUrl()
 * - callErrorCallback(error, message)
 * - handleResponse(response)
 *
 */
abstract class BaseMonitoringRequest(val context: Context, val identities: List<LPMonitoringIdentity>?, val monitoringParams: MonitoringParams?) : Command {

    private val TAG: String = BaseMonitoringRequest::class.java.simpleName
    /**
     * Retry budget: retryCounter starts at 1 and goes up before each resend, so a request makes at
     * most 5 attempts (1 plus 4 retries) before the error callback fires.
     */
    protected val NUM_OF_RETRIES: Int = 4

    val DEFAULT_AUTH_ACR: String = "loa1"
    val DEFAULT_UNAUTH_ACR: String = "0"
    val ISSUER: String = "iss"
    val ACR: String = "acr"
    val SUB: String = "sub"
    val KEY_CONSUMER_ID_ENC: String = "account_original_consumer_id_enc"
    private val KEY_CONSUMER_ID = "consumerId"
    private val KEY_ENTRY_POINTS = "entryPoints"
    private val KEY_ENGAGEMENT_ATTRIBUTES = "engagementAttributes"
    private val KEY_IDENTITIES = "identities"
    private val baseSessionVisitorString = "&vid=%s&sid=%s"

    protected val paramsCache: MonitoringParamsCache? =
        MonitoringFactory.monitoring.paramsCache

    /**
     * Counts per instance and is never reset, so one instance run through execute() twice shares a
     * single retry budget.
     */
    private var retryCounter = 1

    // This function invokes the request and sends it, invoking the appropriate callback when it's finished.
    override fun execute() {
        val httpRequest = getRequest()
        val body = buildRequestBody(identities, monitoringParams)
        httpRequest.body = LPJSONObjectBody(body)

        LPMobileLog.d(TAG, "Sending body: ${body.toString(4)}")
        httpRequest.callback = object : ICallback<String, Exception> {
            override fun onSuccess(response: String?) {
                try {
                    val messageObject = JSONObject(response)
                    LPMobileLog.d(TAG, "Response: ${messageObject.toString(4)}")
                } catch (e: JSONException) {
                    LPMobileLog.w(TAG, "Error parsing response: $response")
                }

                // handleResponse still runs when the body is not JSON; a parse failure is only
                // logged here. A null response is dropped without any callback.
                response?.let { handleResponse(response) }
            }

            override fun onError(throwable: Exception?) {
                // the account is not loaded yet: extract the visitor id from the error message and retry with it.
                val errorMessage = throwable?.message

                if (errorMessage != null && errorMessage.contains("internalCode\":20")) {
                    // This must run before handleError, because the retry resends this same
                    // httpRequest object and needs the rebuilt URL that now carries the vid.
                    extractAndSetVid(errorMessage)
                    httpRequest.url = buildRequestUrl()

                    LPMobileLog.d(TAG, "Account is not loaded yet. Retry...")
                } else {
                    LPMobileLog.w("Request error.", throwable)
                }

                // Every error, including the account-not-loaded case, goes through handleError and
                // uses up the shared retry budget.
                handleError(throwable, httpRequest)
            }
        }

        HttpHandler.execute(httpRequest)
    }

    // extracts the vid from the error message we got from the server. then - set it in the paramsCache.
    protected fun extractAndSetVid(message: String?) {
        // extract the string from 'body'
        val errorBody = message?.substringAfter("body:")
        // If "body:" is missing, substringAfter returns the whole message. When that text is not
        // JSON or has no "message" field, the visitor id stays as it was and the error still goes
        // on to handleError.
        try {
            val jsonObject = JSONObject(errorBody)

            val serverMessage = jsonObject.getString("message")
            // now it should contain the field 'message' with the string: " ... vid: ..."
            // so use substringAfter to get what we want.
            val vid = serverMessage.substringAfter("vid: ")

            paramsCache?.visitorId = vid
        } catch (e: JSONException) {
            LPMobileLog.w(TAG, "No visitor id in the error message: $message")
        }
    }


    protected open fun handleError(cause: Exception?, httpRequest: HttpRequest) {
        if (retryCounter > NUM_OF_RETRIES) {
            LPMobileLog.d(TAG, "Done with retries (retry number $retryCounter).")
            LPMobileLog.e("Error:", cause)
            callErrorCallback(MonitoringErrorType.REQUEST_ERROR, cause)
        } else {
            // The counter is incremented inside the log call, so the delay uses the new value:
            // retries wait 2000, 3000, 4000 and 5000 ms.
            LPMobileLog.d(TAG, "Retry No. ${retryCounter++}")
            HttpHandler.executeDelayed(httpRequest, 1000 * retryCounter)
        }
    }

    /**
     * Each request differs in its url and in the way it handles the response.
     * The methods that need to change are:
     * getRequestUrl()
     * getRequest()
     * handleResponse(response)
     */
    protected abstract fun getRequest(): HttpRequest

    // each request class has a different response it handles.
    protected abstract fun handleResponse(response: String)

    abstract protected fun getRequestUrl(): String

    /**
     * This function should build the request url, depending on the type of the request and the information in the cache.
     * The url format of each request is filled with the shark domain, brandId and appInstallId from the cache.
     * If a sessionId or visitorId exists, they are added as request params (&vid=VisitorId&sid=SessionId).
     */
    protected open fun buildRequestUrl(): String {
        // The format string gets its arguments in this order: sharkDomain, brandId, appInstallId.
        // A missing cache value is formatted as the text "null".
        var requestUrlString = String.format(getRequestUrl(), paramsCache?.sharkDomain, paramsCache?.brandId, paramsCache?.appInstallId)

        // If either id exists, both are appended, vid first. A missing one appears as "null", for
        // example "&vid=v1&sid=null".
        if (paramsCache?.sessionId != null || paramsCache?.visitorId != null) {
            LPMobileLog.d(TAG, "SessionId and VisitorId exist. Add them as request params (SessionId=${paramsCache.sessionId}, VisitorId=${paramsCache.visitorId})")
            requestUrlString += String.format(baseSessionVisitorString, paramsCache.visitorId, paramsCache.sessionId)
        }
        return requestUrlString
    }


    /**
     * This function builds the request body that should be sent to the backend.
     * It is shared between the requests but since there are small differences in it's construction per request - the function is open.
     */
    open protected fun buildRequestBody(identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?): JSONObject {
        val requestBody = JSONObject()

        val identitiesBody = JSONArray()
        // Null or empty identities still send an empty "identities" array.
        identities?.forEach {
            val identity = JSONObject()
            // An identity with a consumerId is authenticated (acr "loa1", sub = consumerId, iss
            // only if set). Otherwise it is anonymous (acr "0", iss from idpDomain), and sub is
            // the stored original consumer id if there is one.
            if (!it.consumerId.isNullOrEmpty()) {
                if (!it.issuer.isNullOrEmpty()) {
                    identity.put(ISSUER, it.issuer)
                }
                identity.put(ACR, DEFAULT_AUTH_ACR)
                identity.put(SUB, it.consumerId)

            } else {
                identity.put(ACR, DEFAULT_UNAUTH_ACR)

                val brandId = paramsCache?.brandId
                identity.put(ISSUER, getIDPAnonymousUrl())
                val originalConsumerId = getOriginalConsumerId(brandId)
                if (!originalConsumerId.isNullOrBlank()) {
                    identity.put(SUB, originalConsumerId)
                }
            }
            identitiesBody.put(identity)
        }

        requestBody.put(KEY_IDENTITIES, identitiesBody)
        // entryPoints and engagementAttributes are only added when they are non-null.
        monitoringParams?.entryPoints?.let { requestBody.put(KEY_ENTRY_POINTS, it) }
        monitoringParams?.engagementAttributes?.let { requestBody.put(KEY_ENGAGEMENT_ATTRIBUTES, it) }

        return requestBody
    }

    private fun getOriginalConsumerId(brandId: String?): String? {
        // The stored value is scoped by brandId and read in encrypted form, then decrypted with
        // VERSION_1.
        val encryptedConsumerId = PreferenceManager.getInstance().getStringValue(KEY_CONSUMER_ID_ENC, brandId, null)
        return if (encryptedConsumerId != null) {
            DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, encryptedConsumerId)
        } else
            null
    }

    private fun getIDPAnonymousUrl(): String {
        return "https://${paramsCache?.idpDomain}"
    }

    /**
     * Delivers the error to the callback of the request.
     */
    protected abstract fun callErrorCallback(monitoringErrorType: MonitoringErrorType, exception: Exception?)
}
