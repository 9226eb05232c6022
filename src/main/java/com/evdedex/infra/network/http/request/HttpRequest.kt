package com.evdedex.infra.network.http.request

import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.body.LPJSONObjectBody

/**
 * An HTTP request for HttpHandler: the answer's text goes to callback.onSuccess, a failure to onError.
 */
abstract class HttpRequest(var url: String, val method: String) {
  var body: LPJSONObjectBody? = null
  var callback: ICallback<String, Exception>? = null
}
