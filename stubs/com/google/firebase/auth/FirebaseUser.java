/*
 * Stand-in for a signed-in account of the sign-in service.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid, email, displayName, provider;
    private final boolean emailVerified;

    /** provider is "password" for an email account, or another provider's id such as "google.com". */
    public FirebaseUser(String uid, String email, String displayName, String provider, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.provider = provider;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public List<String> getProviders() {
        return Collections.singletonList(provider);
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    /**
     * Completes at once without fetching anything, so isEmailVerified keeps the constructor's
     * value; Firebase's reload refreshes the account's state from the server.
     */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
