/*
 * Stand-in for MSAL (Microsoft Authentication Library) in its 0.2 API (the served 5.x has other calls): a plain
 * sign-in stand-in, no Microsoft server. acquireToken signs in at once with an access token made from the
 * client id and scopes; the accounts are kept per client id until removed.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
