// Stand-in for the host's cache API: the settings a cache is made with (kept, not acted on: the host's caches are maps).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public final class CacheSettings {
    final long expireAfterAccess;
    final TimeUnit unit;
    final boolean remote;

    CacheSettings(long expireAfterAccess, TimeUnit unit, boolean remote) {
        this.expireAfterAccess = expireAfterAccess;
        this.unit = unit;
        this.remote = remote;
    }
}
