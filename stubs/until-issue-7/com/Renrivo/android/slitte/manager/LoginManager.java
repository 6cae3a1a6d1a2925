/*
 * TEMPORARY compile shim on branch issue-8 only, until the login flow (issue 7) makes the first commit's
 * src/main/java/.../manager/LoginManager.java compile: the QR scanner panel calls
 * LoginManager.getInstance().getWebToken(). Drop this folder and its <root> line in pom.xml when merging.
 */
package com.Renrivo.android.slitte.manager;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    // nobody is logged in
    public String getWebToken() {
        return null;
    }
}
