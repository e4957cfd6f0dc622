/*
 * Builds the screen once in onCreate from a single status read: a title, the status and a done
 * button that finishes the activity.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Analytics tracking consent: shows the consent provider's status. Once consent is settled the ad
 * provider is loaded, as start-up does when there is no consent provider.
 */
public class AnalyticsConsentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_consent);

        ConsentProvider provider = App.INSTANCE.consentProvider;
        // With no provider the status is no_provider, which the check below treats like obtained
        // consent.
        ConsentProvider.Status status = provider != null ? provider.getConsentStatus() : ConsentProvider.Status.no_provider;

        ((TextView) findViewById(R.id.analytics_consent_title)).setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));
        ((TextView) findViewById(R.id.analytics_consent_status)).setText(StringUtils.getLocalisableString(R.string.analytics_consent_status, status.name()));
        Button done = findViewById(R.id.analytics_consent_done);
        done.setText(StringUtils.getLocalisableString(R.string.analytics_consent_done));
        done.setOnClickListener(v -> finish());

        // Any other status leaves the ad provider alone, and the check runs only in onCreate, so a
        // status that changes while the screen is open is not acted on here.
        if (status == ConsentProvider.Status.obtained || status == ConsentProvider.Status.not_required || status == ConsentProvider.Status.no_provider) {
            App.INSTANCE.loadAdProviderIfNeeded();
        }
    }
}
