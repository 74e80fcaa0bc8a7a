// Stand-in for the host's Confluence API: a space.
package com.atlassian.confluence.spaces;

public class Space {
    private final long id;
    private final String key;
    private final String name;

    public Space(long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
