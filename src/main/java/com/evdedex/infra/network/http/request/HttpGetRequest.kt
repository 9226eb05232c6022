package com.evdedex.infra.network.http.request

import com.evdedex.infra.otel.LPTraceType

class HttpGetRequest(url: String, val traceType: LPTraceType) : HttpRequest(url, "GET")
