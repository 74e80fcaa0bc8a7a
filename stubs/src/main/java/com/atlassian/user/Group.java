// Stand-in for the host's user API (atlassian-user): a group.
package com.atlassian.user;

public interface Group {
    String getName();
}
