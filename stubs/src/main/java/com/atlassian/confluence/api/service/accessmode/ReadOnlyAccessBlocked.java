// Stand-in for the host's Confluence API: marks what is blocked while the site is read-only.
package com.atlassian.confluence.api.service.accessmode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnlyAccessBlocked {
}
