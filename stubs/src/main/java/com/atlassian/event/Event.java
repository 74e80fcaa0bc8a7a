// Stand-in for the host's event API: the base of the host's events.
package com.atlassian.event;

public abstract class Event {
}
