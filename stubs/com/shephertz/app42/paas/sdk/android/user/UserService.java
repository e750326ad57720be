/* Stand-in for the App42 SDK's UserService: keeps users in this process. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.user;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers users, one per name and one per email, and looks them up by name.
 */
public class UserService {
    private static final int ERROR_USER_NOT_FOUND = 2000;
    private static final int ERROR_USER_EXISTS = 2001;
    private static final int ERROR_EMAIL_EXISTS = 2005;

    private static final Map<String, User> USERS = new HashMap<>();
    private static final Set<String> EMAILS = new HashSet<>();

    public static synchronized void reset() {
        USERS.clear();
        EMAILS.clear();
    }

    /**
     * Answers the new User, or an App42Exception with ERROR_USER_EXISTS or ERROR_EMAIL_EXISTS.
     */
    public void createUser(String userName, String password, String emailAddress, App42CallBack callBack) {
        User user = null;
        App42Exception error = null;
        synchronized (UserService.class) {
            if (USERS.containsKey(userName)) {
                error = new App42Exception("user " + userName + " already exists", ERROR_USER_EXISTS);
            } else if (EMAILS.contains(emailAddress)) {
                error = new App42Exception("email " + emailAddress + " already exists", ERROR_EMAIL_EXISTS);
            } else {
                user = new User(userName, emailAddress);
                USERS.put(userName, user);
                EMAILS.add(emailAddress);
            }
        }
        // In this stub the callback runs on the calling thread before createUser returns. The
        // App42 SDK runs its callback methods on a thread of its own and calls back from there.
        if (error != null) callBack.onException(error);
        else callBack.onSuccess(user);
    }

    public void getUser(String userName, App42CallBack callBack) {
        User user;
        synchronized (UserService.class) {
            user = USERS.get(userName);
        }
        if (user == null) callBack.onException(new App42Exception("user " + userName + " not found", ERROR_USER_NOT_FOUND));
        else callBack.onSuccess(user);
    }
}
