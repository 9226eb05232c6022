package com.evdedex.infra.otel

/**
 * What a GET request is for.
 */
enum class LPTraceType {
  ACCDN_WINDOW_CONFIG_REQ,
  CSDS_REQ
}
