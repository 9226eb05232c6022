package com.evdedex.monitoring.model

/**
 * A consumer to monitor: with a consumerId it is authenticated, without one anonymous.
 */
class LPMonitoringIdentity(val consumerId: String?, val issuer: String?)
