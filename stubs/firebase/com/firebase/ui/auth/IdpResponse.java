/*
 * Stand-in for the FirebaseUI sign-in response, read from the sign-in screen's result Intent:
 * EXTRA_EMAIL for a success, EXTRA_ERROR_CODE (an ErrorCodes value) for a failure.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    /** The signed-in email. */
    public static final String EXTRA_EMAIL = "com.firebase.ui.auth.EMAIL";

    /** The ErrorCodes value of a failed sign-in. */
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /**
     * @return the response, or null when the Intent carries none (the user left the screen)
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(new FirebaseUiException(
                    resultIntent.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR)));
        }
        return resultIntent.hasExtra(EXTRA_EMAIL) ? new IdpResponse(null) : null;
    }

    /**
     * @return the failure, or null on success
     */
    public FirebaseUiException getError() { return error; }
}
