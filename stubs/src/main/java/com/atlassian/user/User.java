// Stand-in for the host's user API (atlassian-user): a user.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
