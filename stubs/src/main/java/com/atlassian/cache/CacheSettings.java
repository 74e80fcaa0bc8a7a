// Stand-in for the host's cache API: the settings a cache is made with; the host's caches are plain maps and
// need none of them.
package com.atlassian.cache;

public final class CacheSettings {
}
