// Stand-in for the host's Confluence API: the context a piece of content is rendered in.
package com.atlassian.confluence.renderer;

public class PageContext {
    private String outputType;

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
