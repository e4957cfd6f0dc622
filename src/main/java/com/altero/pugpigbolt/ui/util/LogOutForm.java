package com.altero.pugpigbolt.ui.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Asks the user to confirm signing out, then signs out.
 */
public class LogOutForm {

    public static void show(Activity activity, Runnable onSignedOut) {
        String signOut = StringUtils.getLocalisableString(R.string.settings_sign_out);
        new AlertDialog.Builder(activity)
                .setTitle(signOut)
                .setMessage(StringUtils.getLocalisableString(R.string.sign_out_confirm_message))
                .setPositiveButton(signOut, (dialog, which) -> {
                    App.getAuth().signOut();
                    if (onSignedOut != null) {
                        onSignedOut.run();
                    }
                })
                .setNegativeButton(StringUtils.getLocalisableString(R.string.sign_out_confirm_cancel), null)
                .show();
    }
}
