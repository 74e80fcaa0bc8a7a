// Stand-in for the host's Confluence API: an event about a piece of content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.event.Event;

public abstract class ContentEvent extends Event {
    public abstract ContentEntityObject getContent();
}
