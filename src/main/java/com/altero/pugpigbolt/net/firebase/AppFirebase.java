package com.altero.pugpigbolt.net.firebase;

import com.altero.pugpigbolt.App;
import com.google.firebase.FirebaseApp;

/**
 * Starts the default Firebase app from the app's resources. Without Firebase options in the
 * resources no app is made and Firebase features (crash reports, push) stay off.
 */
public class AppFirebase {

    public static void initialise() {
        if (FirebaseApp.initializeApp(App.getContext()) == null) {
            App.getLog().i("Firebase not configured");
        }
    }

    public static boolean isFirebaseAvailable() {
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }
}
