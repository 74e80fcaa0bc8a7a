// Stand-in for the host's cache API: builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private long expireAfterAccess;
    private TimeUnit unit;
    private boolean remote;

    public CacheSettingsBuilder expireAfterAccess(long expireAfterAccess, TimeUnit unit) {
        this.expireAfterAccess = expireAfterAccess;
        this.unit = unit;
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.remote = true;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, unit, remote);
    }
}
