// Stand-in for the host's SAL API: the user of the current request.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getRemoteUser();

    UserKey getRemoteUserKey();
}
