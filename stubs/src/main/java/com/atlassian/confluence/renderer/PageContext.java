// Stand-in for the host's Confluence API: the context a piece of content is rendered in (the output type is taken
// and not acted on).
package com.atlassian.confluence.renderer;

public class PageContext {
    public void setOutputType(String outputType) {
    }
}
