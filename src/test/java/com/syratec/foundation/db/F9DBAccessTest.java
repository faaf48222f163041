/*
 * Checks F9DBAccess against a local database server: routing of each EntityType to its schema,
 * named :[param] queries with list expansion, read preferences, error paths, pool creation under
 * concurrent first use, scheduled data-source refreshes that keep running after failures, and
 * skipping of a data source that cannot connect. setUp seeds the VCC catalog and SCC tenant rows
 * once and starts one shared instance, which tearDown shuts down. Tests that need other settings
 * build their own config through TestDBAccess and shut that instance down themselves, usually in a
 * finally block.
 */
package com.syratec.foundation.db;

import com.mysql.cj.jdbc.JdbcConnection;
import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.data.RetryConfig;
import com.syratec.foundation.db.data.RetryStrategy;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;
import com.syratec.foundation.db.replication.ReplicationUtils;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class F9DBAccessTest {

    /**
     * The shared instance built from the default config; tests that change settings do not use it.
     */
    private static F9DBAccess dbAccess;

    @BeforeAll
    static void setUp() {
        TestDBAccess.run(
                "CREATE TABLE IF NOT EXISTS Five9App.item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32))",
                "INSERT IGNORE INTO Five9App.db_server_role VALUES (401, 'Master')",
                "INSERT IGNORE INTO Five9App.db_server VALUES (401, '127.0.0.1', 3306, 1)",
                "INSERT IGNORE INTO Five9App.primary_db_server VALUES (401, NULL, 401)",
                "INSERT IGNORE INTO Five9App.data_source VALUES (401, 'cust_ds_401', 401)",
                "INSERT IGNORE INTO Five9App.tenant VALUES (401, 401, 0, 'cust_db_1', 'cust_ds_401')",
                "INSERT IGNORE INTO Five9App.partition_domains VALUES (4001, 401)",
                "INSERT IGNORE INTO Five9App.extents VALUES (401, 1 << 50)",
                "INSERT IGNORE INTO SCIM.tenants VALUES (41, 4001), (42, NULL), (43, NULL)",
                "INSERT IGNORE INTO SCIM.tenants_db_connections VALUES (41, 'scc_tenant_1', 401), (43, 'scc_tenant_1', 402)",
                "INSERT IGNORE INTO SCIM.db_servers (server_cluster_id, data_center_id, host, port) VALUES (401, 1, '127.0.0.1', 3306), (402, 1, 'db.invalid', 3306)");
        F9DBAccessConfig config = TestDBAccess.config();
        // Declaring cluster 402 a main cluster is what lets tenant 43 connect at all, since its
        // own server row points at a host that cannot be reached.
        config.getSccDataSourceManagerConfig().setMainClusters(Arrays.asList(402L));
        dbAccess = TestDBAccess.start(config);
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
    }

    /**
     * The query's name is its SQL text, and the parameter templates keep the order given.
     */
    private static Query query(EntityType type, String sql, QueryParamTemplate... params) {
        return new Query.Builder().name(sql).sql(sql).entityType(type).paramTemplates(Arrays.asList(params)).build();
    }

    private static String database(EntityType type, DBContext context) {
        // Returns the schema the routed connection landed on; the null argument means the query
        // binds no parameters.
        return dbAccess.execute(context, sql -> sql.singletonSelect(query(type, "SELECT DATABASE() AS db"), null, row -> row.getString("db")));
    }

    @Test
    void customerDataSourceOfTheLoadedRows() {
        F9DBAccessConfig config = TestDBAccess.config();
        // A TTL of 0 makes the cached customer data source stale on every request.
        config.getVccDataSourceManagerConfig().setDatasourceCacheTTL(0);
        F9DBAccess access = TestDBAccess.start(config);
        Query query = query(EntityType.CUSTOMER_DB, "SELECT CONNECTION_ID() AS id, x'ACED000574000161' AS b");
        List<Object> rows = new ArrayList<>();
        try {
            // The two runs fill rows as [id1, bytes1, id2, bytes2], so equal values at index 0 and
            // 2 mean both runs used the same physical connection.
            for (int i = 0; i < 2; i++) {
                access.execute(new DBContext(4001), sql -> { sql.simpleSelect(query, row -> rows.addAll(Arrays.asList(row.getLong("id"), row.getObject("b")))); return null; });
            }
        } finally {
            // Shut down in finally so the pool closes even when a query throws.
            access.shutdown();
        }
        // the refresh of each request keeps the open pool; a stored serialized object stays bytes
        assertEquals(rows.get(0), rows.get(2));
        assertTrue(rows.get(1) instanceof byte[], String.valueOf(rows.get(1)));
    }

    @Test
    void concurrentFirstUseBuildsOnePool() throws Exception {
        F9DBAccessConfig config = TestDBAccess.config();
        // With initialSize 1, each pool opens a connection when it is built.
        config.getVccDataSourceManagerConfig().getDataSourceConfigs().get(0).setProperty("initialSize", "1");
        F9DBAccess access = TestDBAccess.start(config);
        // Each call takes a pooled connection to the VCC main database and returns the driver
        // connection under the pool wrapper, so isClosed later shows the state of the physical
        // link.
        Callable<JdbcConnection> use = () -> {
            try (Connection conn = access.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
                return conn.unwrap(JdbcConnection.class);
            }
        };
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // Four tasks run on four threads at once, so their first getConnection calls can race to
        // build the pool; invokeAll returns only when all four are done.
        List<Future<JdbcConnection>> used = threads.invokeAll(Collections.nCopies(4, use));
        threads.shutdown();
        access.shutdown();
        for (Future<JdbcConnection> conn : used) {
            // Every physical connection was returned to the pool and must have been closed by
            // access.shutdown; a second pool built in the race would not be closed that way, and
            // its connection would fail this check.
            assertTrue(conn.get().isClosed());
        }
    }

    @Test
    void scheduledRefreshesOutliveAFailedRun() throws Exception {
        F9DBAccessConfig config = TestDBAccess.config();
        config.getDataSourceProviderConfig().setRetryConfig(new RetryConfig(false, 0, RetryStrategy.FIXED_INTERVAL, 0));
        // Separate single-thread executors let the test count completed refresh runs for each
        // manager.
        ScheduledThreadPoolExecutor vccRuns = new ScheduledThreadPoolExecutor(1);
        ScheduledThreadPoolExecutor sccRuns = new ScheduledThreadPoolExecutor(1);
        VCCDataSourceManagerConfig vcc = config.getVccDataSourceManagerConfig();
        vcc.setAutoUpdateDataSources(true);
        vcc.setAutoUpdateExecutor(vccRuns);
        vcc.setAutoUpdateInterval(200);
        vcc.setDatasourceCacheTTL(0);
        SCCDataSourceManagerConfig scc = config.getSccDataSourceManagerConfig();
        scc.setAutoUpdate(true);
        scc.setAutoUpdateExecutor(sccRuns);
        scc.setAutoUpdateInterval(1);
        for (DataSourceConfig ds : Arrays.asList(vcc.getDataSourceConfigs().get(1), scc.getDataSourceConfigs().get(0))) {
            // With maxTotal 1, the connection held below drains the pool, and a refresh gives up
            // after a 50 ms borrow wait instead of blocking.
            ds.setProperty("maxTotal", "1");
            ds.setProperty("maxWaitMillis", "50");
        }
        F9DBAccess access = TestDBAccess.start(config);
        // the refreshes find no free connection: every run fails, and the next runs still come
        try (Connection vccMain = access.getConnection(EntityType.VCC_MAIN_RO, null, null);
             Connection sccMain = access.getConnection(EntityType.SCC_DB, null, null)) {
            // Holding both connections for 2.5 s spans several refresh intervals.
            Thread.sleep(2500);
        } finally {
            access.stop();
            access.shutdown();
        }
        // More than two VCC runs and more than one SCC run show the schedule kept going after runs
        // that failed; the message prints both executors' state.
        assertTrue(vccRuns.getCompletedTaskCount() > 2 && sccRuns.getCompletedTaskCount() > 1, vccRuns + " " + sccRuns);
    }

    @Test
    void randomRetryWaitStaysWithinTheMaximum() {
        RetryConfig retry = new RetryConfig(true, 3, RetryStrategy.RANDOM_INTERVAL, 10);
        for (int i = 0; i < 20; i++) {
            // With RANDOM_INTERVAL and a bound of 10, each of the 20 draws must fall within 0 to
            // 10, both ends included.
            int wait = retry.getWaitTimeBeforeRetry(0);
            assertTrue(wait >= 0 && wait <= 10, "wait: " + wait);
        }
    }

    @Test
    void queriesRunOnVccMain() {
        SQLDataEntity sql = dbAccess.getSqlDataEntity();
        // :[name] marks a named parameter that is bound from the map with the template's SQL type.
        Query insert = query(EntityType.VCC_MAIN_DB, "INSERT INTO item (name) VALUES (:[name])", new QueryParamTemplate("name", Types.VARCHAR));
        for (String name : new String[]{"a", "b", "c"}) {
            assertEquals(1, sql.insert(insert, Map.of("name", name), true).getUpdatedCount());
        }
        // An ARRAY template expands :[names] into one placeholder per element, and the id value,
        // given as the String "0", is bound under the BIGINT template.
        Query in = query(EntityType.VCC_MAIN_RO, "SELECT name FROM item WHERE name IN (:[names]) AND id > :[id] ORDER BY name",
                new QueryParamTemplate("names", Types.ARRAY), new QueryParamTemplate("id", Types.BIGINT));
        List<String> names = new ArrayList<>();
        // "x" matches nothing, and ORDER BY name returns a before c.
        sql.select(in, Map.of("names", new String[]{"a", "c", "x"}, "id", "0"), row -> names.add(row.getString("name")));
        assertEquals(Arrays.asList("a", "c"), names);

        Query update = query(EntityType.VCC_MAIN_DB, "UPDATE item SET name = 'z' WHERE name = :[name]", new QueryParamTemplate("name", Types.VARCHAR));
        // Only b is renamed, which leaves a, z and c.
        assertEquals(1, sql.update(update, Map.of("name", "b")).getUpdatedCount());
        Query count = query(EntityType.VCC_MAIN_RO, "SELECT count(*) AS n FROM item WHERE name = 'z'");
        // singletonSelect returns the mapper's value for the one row; simpleSelect then runs the
        // same query through a row callback.
        assertEquals(1, (int) sql.singletonSelect(count, null, row -> row.getInt("n")));
        List<Long> counts = new ArrayList<>();
        sql.simpleSelect(count, row -> counts.add(row.getLong("n")));
        assertEquals(List.of(1L), counts);

        Query delete = query(EntityType.VCC_MAIN_DB, "DELETE FROM item WHERE name IN (:[names])", new QueryParamTemplate("names", Types.ARRAY));
        // A List works for an ARRAY template as well as a String[], and the three remaining rows
        // are deleted.
        assertEquals(3, sql.delete(delete, Map.of("names", List.of("a", "z", "c"))).getUpdatedCount());

        try (Connection conn = dbAccess.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            // The insert runs on the caller's own connection, so the rollback below can discard
            // row d.
            assertEquals(1, sql.execute(conn, insert, new HashMap<>(Map.of("name", "d"))).getUpdatedCount());
            conn.rollback();
        } catch (Exception e) {
            // Exceptions from the statements, the rollback or the close are rethrown unchecked, so
            // the test method needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void entityTypesRouteToTheirDatabases() {
        // Both VCC main types give the same schema because TestDBAccess points main and main-ro at
        // one URL.
        assertEquals("Five9App", database(EntityType.VCC_MAIN_DB, null));
        assertEquals("Five9App", database(EntityType.VCC_MAIN_RO, null));
        // DBContext(4001) selects the customer domain seeded in setUp.
        assertEquals("cust_db_1", database(EntityType.CUSTOMER_DB, new DBContext(4001)));
        assertEquals("Five9App", database(EntityType.VCC_MAIN_CUST_REPLICA, new DBContext(4001)));
        assertEquals("SCIM", database(EntityType.SCC_DB, null));
        // The two-argument context carries a domain and an SCC tenant; tenant 41's connection row
        // names scc_tenant_1.
        assertEquals("scc_tenant_1", database(EntityType.SCC_CUSTOMER_DB, new DBContext(4001L, 41L)));
        // no server cluster: the main database; a main cluster: the main host with the tenant's schema
        assertEquals("SCIM", database(EntityType.SCC_CUSTOMER_DB, new DBContext(0L, 42L)));
        assertEquals("scc_tenant_1", database(EntityType.SCC_CUSTOMER_DB, new DBContext(0L, 43L)));
        String charset = dbAccess.execute(new DBContext(4001), sql -> sql.singletonSelect(
                query(EntityType.CUSTOMER_DB, "SELECT @@character_set_connection AS cs"), null, row -> row.getString("cs")));
        // Both utf8 and utf8mb4 pass the startsWith check.
        assertTrue(charset.startsWith("utf8"), charset);
    }

    @Test
    void readPreferences() {
        Query secondary = query(EntityType.VCC_MAIN_DB, "SELECT 1 AS one");
        secondary.setReadPreference(ReadPreference.SECONDARY_PREFERRED);
        // All configured sources are PRIMARY, so SECONDARY_PREFERRED still answers, while
        // SECONDARY makes the query throw and makes getConnection return null.
        assertEquals(1, (int) dbAccess.getSqlDataEntity().singletonSelect(secondary, null, row -> row.getInt("one")));
        secondary.setReadPreference(ReadPreference.SECONDARY);
        assertThrows(F9RuntimeException.class, () -> dbAccess.getSqlDataEntity().singletonSelect(secondary, null, row -> row.getInt("one")));
        assertNull(dbAccess.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.SECONDARY, null));
    }

    @Test
    void errors() {
        SQLDataEntity sql = dbAccess.getSqlDataEntity();
        // A null query and a query without an entity type both fail with F9RuntimeException.
        assertThrows(F9RuntimeException.class, () -> sql.simpleSelect(null, row -> { }));
        Query noType = new Query.Builder().name("q").sql("SELECT 1").build();
        assertThrows(F9RuntimeException.class, () -> sql.simpleSelect(noType, row -> { }));
        Query param = query(EntityType.VCC_MAIN_RO, "SELECT :[a] + :[b] AS s", new QueryParamTemplate("a", Types.INTEGER), new QueryParamTemplate("b", Types.INTEGER));
        // Passing a bare name and value leaves b unbound, and a null map leaves both parameters
        // unbound; each case throws ISQLException.
        assertThrows(ISQLException.class, () -> sql.select(param, "a", 1, row -> { }));
        assertThrows(ISQLException.class, () -> sql.select(param, null, row -> { }));
        // The unknown domain 9999 throws through execute, whereas the SCC connection for the
        // unknown tenant 9999 comes back as null.
        assertThrows(F9RuntimeException.class, () -> database(EntityType.CUSTOMER_DB, new DBContext(9999)));
        assertNull(dbAccess.getConnection(EntityType.SCC_CUSTOMER_DB, null, new DBContext(0L, 9999L)));
    }

    @Test
    void failedDataSourceIsSkippedUntilRecheck() {
        F9DBAccessConfig config = TestDBAccess.config();
        // The main source points at port 1, where no database is expected to listen.
        config.getVccDataSourceManagerConfig().getDataSourceConfigs().get(0).setProperty("url", "jdbc:mysql://127.0.0.1:1/Five9App");
        F9DBAccess broken = TestDBAccess.start(config);
        try {
            long start = System.currentTimeMillis();
            assertNull(broken.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null));
            assertNull(broken.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null));
            // Both calls return null, and together they take under 5 s; a second full connect
            // attempt against the broken source would risk going over that limit.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            broken.shutdown();
        }
    }

    @Test
    void replicationOnAServerThatIsNoReplica() throws Exception {
        try (Connection conn = dbAccess.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            // On a server that is no replica, the delay and the master position are both null, and
            // both wait helpers still return true.
            assertNull(ReplicationUtils.getReplicationDelay(conn));
            assertNull(ReplicationUtils.getMasterReplicationPosition(conn));
            assertTrue(ReplicationUtils.checkAndWaitForReplication(conn, 1));
            assertTrue(ReplicationUtils.waitForReplication(conn, 1, 2));
        }
    }

    @Test
    void insertReturnsKeysAndArraysExpandInPlace() {
        SQLDataEntity sql = dbAccess.getSqlDataEntity();
        // The ';' inside the quoted literal remains part of the value, and the trailing ';' ends
        // the statement; the two-row insert returns both generated keys.
        Query insert = query(EntityType.VCC_MAIN_DB, "INSERT INTO item (name) VALUES ('k;1'), (:[name]);", new QueryParamTemplate("name", Types.VARCHAR));
        List<Long> keys = sql.insert(insert, Map.of("name", "k2"), true).getGeneratedKeys();
        assertEquals(2, keys.size());
        // :[b] and :[a] appear in the reverse of their template order, and each expands in place
        // to its own list length: ids 2, b 2, a 1.
        Query in = query(EntityType.VCC_MAIN_RO, "SELECT name FROM item WHERE id IN (:[ids]) AND name IN (:[b],:[a]) ORDER BY id",
                new QueryParamTemplate("ids", Types.ARRAY), new QueryParamTemplate("a", Types.ARRAY), new QueryParamTemplate("b", Types.ARRAY));
        List<String> names = new ArrayList<>();
        sql.select(in, Map.of("ids", keys, "b", List.of("k;1", "x"), "a", List.of("k2")), row -> names.add(row.getString("name")));
        // ORDER BY id gives k;1 before k2, and x matches no row.
        assertEquals(List.of("k;1", "k2"), names);
        Query delete = query(EntityType.VCC_MAIN_DB, "DELETE FROM item WHERE id IN (:[ids])", new QueryParamTemplate("ids", Types.ARRAY));
        // Deleting by the returned keys removes exactly the two rows this test inserted.
        assertEquals(2, sql.delete(delete, Map.of("ids", keys)).getUpdatedCount());
    }
}
