/*
 * Wraps App42's user and avatar services for use from UI code. Account creation builds both the
 * password and the email from the guid in Settings, and maps the SDK's error code to a CreateError
 * so callers can tell a taken name from a taken email. Lookups turn the SDK's User or Avatar
 * objects into QuizUser values. Avatar upload names each avatar after the user and the current
 * time. The post helper passes each answer, success or failure, to the main looper before the
 * listener sees it.
 */
package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizUser;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.user.User;

/**
 * Users and their avatars on the App42 user and avatar services. Every listener is called on the
 * main thread.
 */
public class UserServer {
    private static final String TAG = UserServer.class.getSimpleName();
    // App42's error codes for a taken user name and a taken email
    private static final int APP_ERROR_USER_EXISTS = 2001;
    private static final int APP_ERROR_EMAIL_EXISTS = 2005;
    /**
     * Suffix added to the guid to form the registration email, so each guid gives a distinct
     * email.
     */
    private static final String EMAIL_DOMAIN = "@cricketchallenge.privovel.com";

    /**
     * USER_EXISTS and EMAIL_EXISTS come from the two App42 codes above; any other failure,
     * including exceptions that are not App42 ones, is OTHER.
     */
    public enum CreateError {USER_EXISTS, EMAIL_EXISTS, OTHER}

    public interface CreateUserListener {
        void onSuccess(String username);

        void onError(String username, CreateError reason);
    }

    public interface GetUserListener {
        void onSuccess(QuizUser user);

        void onError(String error);
    }

    public interface GetAvatarListener {
        void onSuccess(QuizUser user);

        void onError(String error);
    }

    public interface CreateAvatarListener {
        void onSuccess(String url);

        void onError(String error);
    }

    /**
     * Registers username with an email (and password) made from this install's guid.
     */
    public static void createUser(Context context, final String username, final CreateUserListener listener) {
        // getGuid creates a random guid on first call and keeps it in memory, so repeated
        // createUser calls reuse the same email until setGuid replaces it.
        String guid = Settings.getInstance().getGuid();
        // The guid is used as the password and, with EMAIL_DOMAIN added, as the email.
        App42API.buildUserService().createUser(username, guid, guid + EMAIL_DOMAIN, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(username);
                    }
                });
            }

            @Override
            public void onException(Exception ex) {
                // Only App42Exception carries an app error code; any other exception becomes 0,
                // which matches neither constant and yields OTHER.
                int code = ex instanceof App42Exception ? ((App42Exception) ex).getAppErrorCode() : 0;
                final CreateError reason = code == APP_ERROR_USER_EXISTS ? CreateError.USER_EXISTS
                        : code == APP_ERROR_EMAIL_EXISTS ? CreateError.EMAIL_EXISTS : CreateError.OTHER;
                post(new Runnable() {
                    public void run() {
                        listener.onError(username, reason);
                    }
                });
            }
        });
    }

    public static void getUserFromServer(Context context, String username, final GetUserListener listener) {
        App42API.buildUserService().getUser(username, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // Only the user name is copied from the server's User into the QuizUser.
                final QuizUser user = new QuizUser(((User) response).getUserName());
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(user);
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                post(new Runnable() {
                    public void run() {
                        listener.onError(ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * The user's current avatar: a QuizUser with its URL and, as achievement, its description.
     */
    public static void getAvatarFromServer(Context context, final String username, final GetAvatarListener listener) {
        App42API.buildAvatarService().getCurrentAvatar(username, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Avatar avatar = (Avatar) response;
                // The avatar's description becomes the achievement, which matches what
                // createAvatarOnServer uploads as the description.
                final QuizUser user = new QuizUser(username, avatar.getURL(), avatar.getDescription());
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(user);
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                post(new Runnable() {
                    public void run() {
                        listener.onError(ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Uploads the picture at filePath as the current user's avatar, described by their achievement.
     */
    public static void createAvatarOnServer(Context context, String filePath, final CreateAvatarListener listener) {
        String username = Settings.getInstance().getUsername();
        // The uploaded description is the display name of the current achievement from GameData,
        // which getAvatarFromServer later reads back.
        String achievement = GameData.getInstance().getAchievement().getDisplayName();
        // The avatar name is username_<current millis>, so repeated uploads by the same user get
        // distinct names.
        App42API.buildAvatarService().createAvatar(username + "_" + System.currentTimeMillis(), username, filePath, achievement,
                new App42CallBack() {
                    @Override
                    public void onSuccess(Object response) {
                        // Only the stored image's URL is passed back to the caller.
                        final String url = ((Avatar) response).getURL();
                        post(new Runnable() {
                            public void run() {
                                listener.onSuccess(url);
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception ex) {
                        post(new Runnable() {
                            public void run() {
                                listener.onError(ex.getMessage());
                            }
                        });
                    }
                });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
