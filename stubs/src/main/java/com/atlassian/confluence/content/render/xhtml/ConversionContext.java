// Stand-in for the host's Confluence API: how content is rendered.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
