package com.evdedex.monitoring;

public class MonitoringFactory {

    public static final Monitoring monitoring = new Monitoring();
}
