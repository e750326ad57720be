/* Stand-in for the App42 SDK's Avatar: an uploaded user picture of the stand-in backend. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.avatar;

/**
 * An uploaded picture: its name, owner, file: URL and description.
 */
public class Avatar {
    private final String name;
    private final String userName;
    private final String url;
    private final String description;

    Avatar(String name, String userName, String url, String description) {
        this.name = name;
        this.userName = userName;
        this.url = url;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getURL() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
