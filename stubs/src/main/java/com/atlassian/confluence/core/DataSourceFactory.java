// Stand-in for the host's Confluence API: data sources for mail images.
package com.atlassian.confluence.core;

import com.atlassian.user.User;

import javax.activation.DataSource;

public interface DataSourceFactory {
    DataSource getServletContainerResource(String path, String name);

    DataSource getAvatar(User user);
}
