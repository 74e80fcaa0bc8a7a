// Stand-in for the host's SAL API: a user's lasting key.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && key.equals(((UserKey) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
