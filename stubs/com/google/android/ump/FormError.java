// Stand-in for the User Messaging Platform's FormError (com.google.android.ump, not served): the
// stand-in never fails, so none is ever made.
package com.google.android.ump;

public class FormError {
    private final String message;

    private FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
