package com.altero.pugpigbolt.net.consent;

/**
 * A consent platform. The config names the class (config.consentProvider); it is built with the
 * BoltConfig.ThirdPartyAnalyticsConfig of its config entry. Web pages read its data and status
 * through the JS bridge.
 */
public interface ConsentProvider {

    /**
     * Constant names are sent to web pages as they are.
     */
    enum Status {
        unknown,
        required,
        not_required,
        obtained,
        no_provider
    }

    String getConsentData(String ctx);

    Status getConsentStatus();
}
