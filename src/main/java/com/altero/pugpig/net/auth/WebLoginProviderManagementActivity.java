package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Bundle;

import com.altero.pugpigbolt.App;

/**
 * The sign-in screen: runs the sign-in service's login (or registration) flow and closes when it ends.
 */
public class WebLoginProviderManagementActivity extends Activity {

    public static final String REGISTER = "com.altero.pugpig.net.auth.WebLoginProviderManagementActivity.REGISTER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            App.getAuth().signIn(this, getIntent().getBooleanExtra(REGISTER, false));
        }
        finish();
    }
}
