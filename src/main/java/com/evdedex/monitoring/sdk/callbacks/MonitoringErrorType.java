package com.evdedex.monitoring.sdk.callbacks;

public enum MonitoringErrorType {
    PARAMETER_MISSING,
    REQUEST_ERROR
}
