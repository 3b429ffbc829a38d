/*
 * Stand-in for the sign-in screen's answer. The host puts an int extra "error_code" in the
 * result Intent when sign-in failed; no Intent means the user left the screen.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null)
            return null;
        return new IdpResponse(data.hasExtra("error_code") ? new FirebaseUiException(data.getIntExtra("error_code", 0)) : null);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
