/*
 * Stand-in for Login with Amazon (not served by any registry): a plain sign-in stand-in, no Amazon server.
 * authorize signs in at once with an access token made from the requested scopes; getToken gives that token
 * until signOut.
 */
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope implements Scope {
    private final String name;

    private ProfileScope(String name) {
        this.name = name;
    }

    public static ProfileScope profile() {
        return new ProfileScope("profile");
    }

    public static ProfileScope postalCode() {
        return new ProfileScope("postal_code");
    }

    @Override
    public String getName() {
        return name;
    }
}
