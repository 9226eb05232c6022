package com.evdedex.monitoring.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.lp_monitoring_sdk.R;

public class DomainBuilder {
    public static final String TAG = "DomainBuilder";
    private static String defaultDomain = "adminlogin.evdedex.net";

    /**
     * Get domain to fetch account configuration (CSDS domain)
     * @param appContext Using resources to get the domain
     * @param brandId Brand id
     * @return Domain to fetch account configuration from.
     *         If can't build default domain will return.
     */
    public static String getCsdsDomain(Context appContext, String brandId) {

        String domainToReturn;

        // A null context or a null or empty brandId skips resource lookup and returns the default
        // domain.
        if (appContext != null && !TextUtils.isEmpty(brandId)) {
            // Brand ids prefixed "qa" or "le" read csds_qa_url; all others read csds_url.
            if (brandId.startsWith("qa") || brandId.startsWith("le")) {
                domainToReturn = appContext.getResources().getString(R.string.csds_qa_url);
            } else {
                domainToReturn = appContext.getResources().getString(R.string.csds_url);
            }

            // A null or empty resource value also falls back, so the result is never null or
            // empty.
            if (TextUtils.isEmpty(domainToReturn)) {
                LPMobileLog.w(TAG, "getCsdsDomain: could not get domain from resources. Using default domain");
                domainToReturn = defaultDomain;
            }
        } else {
            LPMobileLog.w(TAG, "getCsdsDomain: context or brandId is empty. Using default domain");
            domainToReturn = defaultDomain;
        }

        return domainToReturn;
    }
}
