package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Stand-in for a help-desk SDK (built from the config's "zendesk" entry). Its help centre has no
 * articles and its ticket list no tickets: each settings row opens a dialog saying so.
 */
public class AnalyticsZendesk extends Analytics implements CommandHandler {

    public AnalyticsZendesk(BoltConfig.ThirdPartyAnalyticsConfig config) {
    }

    @Override
    public void executeCommand(Activity activity, String data) {
        boolean tickets = "zendesk_tickets".equals(data);
        new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setTitle(StringUtils.getLocalisableString(tickets ? R.string.helpdesk_tickets_title : R.string.helpdesk_title))
                .setMessage(StringUtils.getLocalisableString(tickets ? R.string.helpdesk_tickets_empty : R.string.helpdesk_empty))
                .setPositiveButton(StringUtils.getLocalisableString(R.string.helpdesk_close), null)
                .show();
    }
}
