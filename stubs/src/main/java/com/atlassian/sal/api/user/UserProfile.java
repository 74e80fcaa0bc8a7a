// Stand-in for the host's SAL API: a user's profile.
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getUsername();

    String getEmail();

    String getFullName();
}
