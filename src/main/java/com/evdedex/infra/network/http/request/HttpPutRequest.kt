package com.evdedex.infra.network.http.request

class HttpPutRequest(url: String) : HttpRequest(url, "PUT")
