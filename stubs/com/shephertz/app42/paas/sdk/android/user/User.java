/* Stand-in for the App42 SDK's User: a registered user of the stand-in backend. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.user;

/**
 * A registered user: name and email.
 */
public class User {
    private final String userName;
    private final String email;

    User(String userName, String email) {
        this.userName = userName;
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }
}
