package com.evdedex.monitoring;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.model.LPWelcomeMessage;
import com.evdedex.monitoring.cache.MonitoringParamsCache;
import com.evdedex.monitoring.requests.GetCsdsDomainsRequest;
import com.evdedex.monitoring.utils.DomainBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The monitoring of one brand: its cache of parameters and the welcome messages fetched for it.
 */
public class Monitoring {

    private static final String SHARK_SERVICE = "shark";
    private static final String IDP_SERVICE = "idp";
    private static final String AC_CDN_SERVICE = "acCdn";

    private volatile MonitoringParamsCache paramsCache;
    private final Map<String, LPWelcomeMessage> welcomeMessageMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Starts monitoring for a brand: fetches the brand's service domains from its CSDS domain and
     * fills the params cache with them. The callback gets the cache, or the error, on the main thread.
     */
    public void initMonitoring(Context context, String brandId, String appInstallId, ICallback<MonitoringParamsCache, Exception> callback) {
        PreferenceManager.getInstance().init(context);
        new GetCsdsDomainsRequest(DomainBuilder.getCsdsDomain(context, brandId), brandId, new ICallback<Map<String, String>, Exception>() {
            @Override
            public void onSuccess(Map<String, String> domains) {
                MonitoringParamsCache cache = new MonitoringParamsCache(brandId, appInstallId,
                        domains.get(SHARK_SERVICE), domains.get(IDP_SERVICE), domains.get(AC_CDN_SERVICE));
                paramsCache = cache;
                postOnMainThread(() -> callback.onSuccess(cache));
            }

            @Override
            public void onError(Exception error) {
                postOnMainThread(() -> callback.onError(error));
            }
        }).execute();
    }

    public MonitoringParamsCache getParamsCache() {
        return paramsCache;
    }

    public Map<String, LPWelcomeMessage> getWelcomeMessageMap() {
        return welcomeMessageMap;
    }

    public void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
