// Stand-in for the host's Confluence API: a stored Confluence object with its creator.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceEntityObject {
    private long id;
    private ConfluenceUser creator;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }
}
