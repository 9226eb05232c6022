package com.evdedex.sdk.callbacks;

import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback;
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse;

public interface EngagementCallback extends IMonitoringCallback<LPEngagementResponse, Exception> {
}
