/*
 * Bundles three rate limiter settings, one each for the domain, farm and config DAOs, and fills
 * them with enabled defaults on construction. Getters return the live objects, so a change made
 * through a getter changes this config, while setters swap in a whole replacement.
 */
package com.syratec.foundation.farm_manager;

import com.syratec.common.RateLimiterConfig;

public class F9CoreFarmManagerConfig {
    /**
     * Unlike the other two, this config never gets an acquire timeout, so it stays 0 and a limiter
     * built from it rejects a call rather than wait for a permit.
     */
    private RateLimiterConfig domainDAORateLimitConfig = new RateLimiterConfig();
    private RateLimiterConfig farmDAORateLimitConfig;
    private RateLimiterConfig configDAORateLimitConfig;

    public F9CoreFarmManagerConfig(){
        domainDAORateLimitConfig.setEnabled(true);
        domainDAORateLimitConfig.setInvocationsPerSecond(10);

        farmDAORateLimitConfig = new RateLimiterConfig();
        farmDAORateLimitConfig.setEnabled(true);
        farmDAORateLimitConfig.setInvocationsPerSecond(10);
        farmDAORateLimitConfig.setAcquireTimeoutMs(1000);

        configDAORateLimitConfig = new RateLimiterConfig();
        configDAORateLimitConfig.setEnabled(true);
        // Config lookups get half the other rate: 5 permits a second, one every 200 ms, and with a
        // 1000 ms timeout a caller waits at most a second before being rejected.
        configDAORateLimitConfig.setInvocationsPerSecond(5);
        configDAORateLimitConfig.setAcquireTimeoutMs(1000);
    }

    public RateLimiterConfig getDomainDAORateLimitConfig() {
        return domainDAORateLimitConfig;
    }

    public void setDomainDAORateLimitConfig(RateLimiterConfig domainDAORateLimitConfig) {
        this.domainDAORateLimitConfig = domainDAORateLimitConfig;
    }

    public RateLimiterConfig getFarmDAORateLimitConfig() {
        return farmDAORateLimitConfig;
    }

    public void setFarmDAORateLimitConfig(RateLimiterConfig farmDAORateLimitConfig) {
        this.farmDAORateLimitConfig = farmDAORateLimitConfig;
    }

    public RateLimiterConfig getConfigDAORateLimitConfig() {
        return configDAORateLimitConfig;
    }

    public void setConfigDAORateLimitConfig(RateLimiterConfig configDAORateLimitConfig) {
        this.configDAORateLimitConfig = configDAORateLimitConfig;
    }

    @Override
    public String toString() {
        return "F9CoreFarmManagerConfig{" +
                "domainDAORateLimitConfig=" + domainDAORateLimitConfig +
                ", farmDAORateLimitConfig=" + farmDAORateLimitConfig +
                ", configDAORateLimitConfig=" + configDAORateLimitConfig +
                '}';
    }
}
