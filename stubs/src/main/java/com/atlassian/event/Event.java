// Stand-in for the host's event API: the base of the host's events.
package com.atlassian.event;

public abstract class Event {
    private final Object source;

    protected Event(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
