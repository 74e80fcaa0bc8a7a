// Stand-in for the host's user API (atlassian-user): the group service (the plugins only take it in).
package com.atlassian.user;

public interface GroupManager {
}
