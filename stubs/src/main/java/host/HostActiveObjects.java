// Stand-in host: the host's ActiveObjects, over the real net.java.ao.EntityManager on a fresh in-memory H2 database,
// and the real transactions on it that Jira's Txn begins.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.transaction.Transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.DelegateConnection;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class HostActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static volatile HostActiveObjects current;

    /** A transaction begun inside another one joins it: only the outermost commits or rolls back. */
    private static final Transaction JOINED = new Transaction() {
        @Override
        public void commit() {
        }

        @Override
        public void finallyRollbackIfNotCommitted() {
        }
    };

    private final EntityManager entityManager;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public HostActiveObjects() {
        // Upper case throughout, as H2 keeps unquoted names, so that a second migration finds the tables again.
        TableNameConverter tableNames = new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER));
        entityManager = EntityManagerBuilder.url("jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1")
                .username("sa").password("").none()
                .tableNameConverter(type -> tableNames.getName(type).toUpperCase(Locale.ROOT))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
        current = this;
    }

    /** The database of the host started last. */
    public static HostActiveObjects current() {
        return current;
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            // A SQL failure comes out here as an IllegalStateException wrapping the SQLException,
            // where the ActiveObjects plugin throws its own ActiveObjectsSqlException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        sql(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    public Transaction begin() {
        if (transaction.get() != null) {
            return JOINED;
        }
        DatabaseProvider provider = entityManager.getProvider();
        Connection connection = sql(provider::startTransaction);
        transaction.set(connection);
        return new Transaction() {
            private boolean ended;

            @Override
            public void commit() {
                end(true);
            }

            @Override
            public void finallyRollbackIfNotCommitted() {
                end(false);
            }

            private void end(boolean commit) {
                if (ended) {
                    return;
                }
                ended = true;
                sql(() -> {
                    try {
                        if (commit) {
                            provider.commitTransaction(connection);
                        } else {
                            provider.rollbackTransaction(connection);
                        }
                    } finally {
                        transaction.remove();
                        ((DelegateConnection) connection).setCloseable(true);
                        connection.close();
                    }
                    return null;
                });
            }
        };
    }
}
