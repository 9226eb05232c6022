package com.evdedex.infra.network.http

import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.monitoring.utils.ThreadPoolExecutor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends requests on the ThreadPoolExecutor. A 2xx answer's body goes to onSuccess; any other
 * answer or an I/O failure goes to onError, the message ending with "body:" and the body as sent.
 */
object HttpHandler {

  private const val TAG = "HttpHandler"

  fun execute(request: HttpRequest) = executeDelayed(request, 0)

  fun executeDelayed(request: HttpRequest, delayMs: Int) {
    ThreadPoolExecutor.executeDelayed({ send(request) }, delayMs.toLong())
  }

  private fun send(request: HttpRequest) {
    val response: String
    try {
      LPMobileLog.d(TAG, "${request.method} ${request.url}")
      val connection = URL(request.url).openConnection() as HttpURLConnection
      connection.requestMethod = request.method
      request.body?.let { body ->
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", body.contentType)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = connection.responseCode
      val success = code in 200..299
      response = (if (success) connection.inputStream else connection.errorStream)
        ?.bufferedReader()?.use { it.readText() } ?: ""
      if (!success) throw IOException("HTTP $code from ${request.url}, body:$response")
    } catch (e: Exception) {
      request.callback?.onError(e)
      return
    }
    request.callback?.onSuccess(response)
  }
}
