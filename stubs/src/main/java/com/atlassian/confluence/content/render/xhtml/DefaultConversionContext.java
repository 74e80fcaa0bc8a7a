// Stand-in for the host's Confluence API: a conversion context around a page context (the stand-in host's mails
// are rendered from the notification data alone, so it keeps nothing).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext {
    public DefaultConversionContext(PageContext pageContext) {
    }
}
