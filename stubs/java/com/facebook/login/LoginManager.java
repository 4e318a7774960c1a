// Stand-in for the Facebook SDK's LoginManager (not served): holds one in-memory account and logs it in with a local token.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private static String userId = "100000000000001";
    private static String name = "Usuário Facebook";
    private static String email = "usuario.facebook@example.com";

    public static LoginManager getInstance() {
        return instance;
    }

    /** Chooses the account the next login is for (email null for an account without one). */
    public static void setAccount(String accountUserId, String accountName, String accountEmail) {
        userId = accountUserId;
        name = accountName;
        email = accountEmail;
    }

    /** Logs the account in with a local token, which becomes the current one; email only if asked for. */
    public LoginResult logIn(Collection<String> permissions) {
        AccessToken token = new AccessToken("local-token-" + userId, userId, name, permissions.contains("email") ? email : null);
        AccessToken.setCurrentAccessToken(token);
        return new LoginResult(token);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
