// Stand-in for the host's Confluence API: a piece of content with a title.
package com.atlassian.confluence.core;

import com.atlassian.confluence.renderer.PageContext;

public class ContentEntityObject extends ConfluenceEntityObject {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Always a fresh empty context here, unlike the real method.
     */
    public PageContext toPageContext() {
        return new PageContext();
    }
}
