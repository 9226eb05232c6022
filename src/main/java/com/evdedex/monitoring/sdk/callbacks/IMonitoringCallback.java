/*
 * Delivers one monitoring outcome: a typed success value, or an error type with a throwable that
 * may be null.
 */
package com.evdedex.monitoring.sdk.callbacks;

import android.support.annotation.Nullable;

public interface IMonitoringCallback<T, E extends Throwable> {

    void onSuccess(T success);

    void onError(MonitoringErrorType errorType, @Nullable E error);
}
