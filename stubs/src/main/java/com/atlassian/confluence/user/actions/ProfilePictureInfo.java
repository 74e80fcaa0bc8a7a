// Stand-in for the host's Confluence API: a user's profile picture.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String downloadPath;

    public ProfilePictureInfo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
