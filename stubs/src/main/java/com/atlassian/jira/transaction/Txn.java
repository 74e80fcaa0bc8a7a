// Stand-in for the host's Jira API: begins a real transaction on the host's database, or joins the one already
// running on this thread.
package com.atlassian.jira.transaction;

import host.HostActiveObjects;

public final class Txn {
    private Txn() {
    }

    public static Transaction begin() {
        return HostActiveObjects.current().begin();
    }
}
