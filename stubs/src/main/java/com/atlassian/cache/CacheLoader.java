// Stand-in for the host's cache API: loads the value of a key the cache does not hold.
package com.atlassian.cache;

import javax.annotation.Nonnull;

public interface CacheLoader<K, V> {
    V load(@Nonnull K key);
}
