// Stand-in for the host's Confluence API: the template context of a notification mail.
package com.atlassian.confluence.plugin.descriptor.mail;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.event.Event;

import java.util.HashMap;
import java.util.Map;

public class NotificationContext {
    private final Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    public void setContent(ContentEntityObject content) {
        map.put("content", content);
    }

    public void setEvent(Event event) {
        map.put("event", event);
    }
}
