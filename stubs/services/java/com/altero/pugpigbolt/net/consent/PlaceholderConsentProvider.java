package com.altero.pugpigbolt.net.consent;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Stand-in for a consent management platform (the consent provider named by config.consentProvider).
 * It has no consent form and no stored choices: consent is reported as not required, the consent
 * data is empty, and the ad provider is loaded at once, as a real platform does once it has an answer.
 */
public class PlaceholderConsentProvider implements ConsentProvider {

    public PlaceholderConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig config) {
        App.INSTANCE.loadAdProviderIfNeeded();
    }

    @Override
    public String getConsentData(String ctx) {
        return "";
    }

    @Override
    public Status getConsentStatus() {
        return Status.not_required;
    }
}
