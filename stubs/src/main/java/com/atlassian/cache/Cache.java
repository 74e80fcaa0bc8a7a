// Stand-in for the host's cache API: a cache filled by its loader.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void remove(K key);

    void removeAll();
}
