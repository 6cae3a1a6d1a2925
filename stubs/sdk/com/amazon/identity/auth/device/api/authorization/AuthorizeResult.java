/*
 * Stand-in for Login with Amazon (not served by any registry): a plain sign-in stand-in, no Amazon server.
 * authorize signs in at once with an access token made from the requested scopes; getToken gives that token
 * until signOut.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;
    private final String authorizationCode;
    private final String redirectURI;

    AuthorizeResult(String accessToken, String authorizationCode, String redirectURI) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.redirectURI = redirectURI;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
