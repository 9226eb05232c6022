package com.evdedex.monitoring.sdk.callbacks;

import com.evdedex.monitoring.sdk.responses.LPSdeResponse;

public interface SdeCallback extends IMonitoringCallback<LPSdeResponse, Exception> {
}
