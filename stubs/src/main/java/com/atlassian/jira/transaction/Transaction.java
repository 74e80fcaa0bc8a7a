// Stand-in for the host's Jira API: a database transaction begun by Txn.
package com.atlassian.jira.transaction;

public interface Transaction {
    void commit();

    void finallyRollbackIfNotCommitted();
}
