// Stand-in for the host's Jira API: holds a cached value, which may be null.
package com.atlassian.jira.util.map;

public class CacheObject<V> {
    private final V value;

    public CacheObject(V value) {
        this.value = value;
    }

    public V getValue() {
        return value;
    }
}
