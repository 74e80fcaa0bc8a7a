// Stand-in for the host's Confluence API: kinds of content.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    BLOG
}
