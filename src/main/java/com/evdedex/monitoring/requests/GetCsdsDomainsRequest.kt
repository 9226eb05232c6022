package com.evdedex.monitoring.requests

import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType
import com.evdedex.monitoring.Command
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is responsible for GET http request of the brand's service domains, listed at its CSDS
 * domain. The callback gets them by service name.
 */
class GetCsdsDomainsRequest(
  private val csdsDomain: String,
  private val brandId: String,
  private val callback: ICallback<Map<String, String>, Exception>
) : Command {

  companion object {
    private const val CSDS_URL = "https://%1\$s/api/account/%2\$s/service/baseURI.json?version=1.0"
    private const val BASE_URIS_KEY = "baseURIs"
    private const val SERVICE_KEY = "service"
    private const val BASE_URI_KEY = "baseURI"
  }

  override fun execute() {
    val request = HttpGetRequest(String.format(CSDS_URL, csdsDomain, brandId), LPTraceType.CSDS_REQ)
    request.callback = object : ICallback<String, Exception> {
      override fun onSuccess(response: String) {
        val domains = try {
          val baseUris = JSONObject(response).getJSONArray(BASE_URIS_KEY)
          (0 until baseUris.length()).map { baseUris.getJSONObject(it) }
            .associate { it.getString(SERVICE_KEY) to it.getString(BASE_URI_KEY) }
        } catch (exception: JSONException) {
          callback.onError(exception)
          return
        }
        callback.onSuccess(domains)
      }

      override fun onError(exception: Exception) {
        callback.onError(exception)
      }
    }
    HttpHandler.execute(request)
  }
}
