// Stand-in for the host's cache API: builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    /**
     * Settings are ignored here, unlike the real builder.
     */
    public CacheSettingsBuilder expireAfterAccess(long expireAfterAccess, TimeUnit unit) {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings();
    }
}
