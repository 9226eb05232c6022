package com.evdedex.infra.network.http.body

import org.json.JSONObject

class LPJSONObjectBody(private val json: JSONObject) {
  val contentType = "application/json"

  override fun toString(): String = json.toString()
}
