package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;

/**
 * What a provider login hands back to the web page: the provider, its token, and where the provider's flow
 * gives them, the authorization code and redirect URI.
 */
public class AuthLoginResponse {
    private final AuthProvider provider;
    private final String token;
    private String authorizationCode;
    private String redirectURI;

    /**
     * Provider and token are fixed here; authorization code and redirect URI stay null unless a
     * flow that supplies them sets them.
     */
    public AuthLoginResponse(AuthProvider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public AuthProvider getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }
}
