// Stand-in for the host's app cloud-migration API: what the host tells of a migration.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
}
