/* Stand-in for the App42 SDK's AvatarService: keeps uploaded pictures as files in java.io.tmpdir. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.avatar;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a copy of each uploaded picture and answers it as an Avatar with a file: URL. The latest
 * upload of a user is their current avatar.
 */
public class AvatarService {
    private static final int ERROR_UPLOAD_FAILED = 1100;
    private static final int ERROR_NO_AVATAR = 1101;

    private static final Map<String, Avatar> CURRENT = new HashMap<>();

    public static synchronized void reset() {
        CURRENT.clear();
    }

    public void createAvatar(String avatarName, String userName, String filePath, String description, App42CallBack callBack) {
        Avatar avatar;
        try {
            File copy = File.createTempFile("avatar", ".jpg");
            copy.deleteOnExit();
            Files.copy(Paths.get(filePath), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            avatar = new Avatar(avatarName, userName, "file://" + copy.getAbsolutePath(), description);
        } catch (IOException e) {
            callBack.onException(new App42Exception("cannot upload " + filePath + ": " + e, ERROR_UPLOAD_FAILED));
            return;
        }
        synchronized (AvatarService.class) {
            CURRENT.put(userName, avatar);
        }
        callBack.onSuccess(avatar);
    }

    public void getCurrentAvatar(String userName, App42CallBack callBack) {
        Avatar avatar;
        synchronized (AvatarService.class) {
            avatar = CURRENT.get(userName);
        }
        if (avatar == null) callBack.onException(new App42Exception("no avatar for " + userName, ERROR_NO_AVATAR));
        else callBack.onSuccess(avatar);
    }
}
