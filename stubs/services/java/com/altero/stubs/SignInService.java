package com.altero.stubs;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the publisher's sign-in service. Sign-in (and registration) completes at once with a
 * signed-in session that carries no entitlement, so the paywall stays in force; sign-out ends it.
 * It holds no vouchers, so it refuses every voucher code.
 */
public final class SignInService {

    public static final class Session {
        public final String token;
        public final Map<String, String> userInfo;
        /** Feed ids the account may read. */
        public final Set<String> entitlements;
        public final String message;

        public Session(String token, Map<String, String> userInfo, Set<String> entitlements, String message) {
            this.token = token;
            this.userInfo = userInfo;
            this.entitlements = entitlements;
            this.message = message;
        }
    }

    public Session signIn(Activity activity, boolean register) {
        return new Session(UUID.randomUUID().toString(), Collections.emptyMap(), Collections.emptySet(), "");
    }

    /** The session a voucher code grants; null, as no code is valid here. */
    public Session redeemVoucher(String code) {
        return null;
    }

    /** Checks a stored session with the service; null when it is no longer valid. */
    public Session refresh(Session session) {
        return new Session(session.token, session.userInfo, Collections.emptySet(), session.message);
    }

    public void signOut(Session session) {
    }
}
