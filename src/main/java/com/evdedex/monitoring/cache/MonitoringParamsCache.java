package com.evdedex.monitoring.cache;

/**
 * What the monitoring requests of a brand are built from.
 */
public class MonitoringParamsCache {

    private final String brandId;
    private final String appInstallId;
    private final String sharkDomain;
    private final String idpDomain;
    private final String acCdnDomain;
    private volatile String sessionId;
    private volatile String visitorId;
    private volatile String connectorId;

    public MonitoringParamsCache(String brandId, String appInstallId, String sharkDomain, String idpDomain, String acCdnDomain) {
        this.brandId = brandId;
        this.appInstallId = appInstallId;
        this.sharkDomain = sharkDomain;
        this.idpDomain = idpDomain;
        this.acCdnDomain = acCdnDomain;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getAppInstallId() {
        return appInstallId;
    }

    public String getSharkDomain() {
        return sharkDomain;
    }

    public String getIdpDomain() {
        return idpDomain;
    }

    public String getAcCdnDomain() {
        return acCdnDomain;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }
}
