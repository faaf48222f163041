/*
 * Starts the example Spring Boot application and checks that SccAppContextUtil's static accessors
 * return the context's own beans. It also checks that DAOs from the DB access service reach the
 * expected schemas, and that objects registered with SccShutdownListener are disposed once when
 * the context closes, or straight away if they are registered after that. A second test checks
 * that EntityIdFactoryRegistry hands out consecutive ids while the stored counter is moved ahead
 * by a block. Each test opens its own context in try-with-resources, so closing the context is
 * what drives shutdown.
 */
package com.syratec.foundation;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.asyncwebclient.F9WebClient;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.id.EntityIdFactoryRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class SccFoundationTest {

    @Test
    void contextStartsServesItsObjectsAndDisposesOnClose() throws Exception {
        // Counters that the registered disposers increment; both stay at zero while the context is
        // open.
        AtomicInteger closed = new AtomicInteger();
        AtomicInteger destroyed = new AtomicInteger();
        // The end of this try block closes the context, and that close runs the shutdown listener
        // checked after the block.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            // assertSame rather than assertEquals: the util must hand back the very instances the
            // context holds.
            assertSame(context, SccAppContextUtil.getApplicationContext());
            assertSame(context.getBean("httpService"), SccAppContextUtil.getHttpService());
            assertSame(context.getBean("sccAppConfigService"), SccAppContextUtil.getService(SccAppConfigService.class));
            assertSame(context.getBean(F9WebClient.class), SccAppContextUtil.getWebClientService());
            assertSame(context.getBean("sccDBAccessService"), SccAppContextUtil.getDBAccessService());
            assertNotNull(SccAppContextUtil.getDBConfig());
            assertSame(context.getBean(SccAppConfigService.class), SccAppContextUtil.getAppConfigService());
            assertNotNull(SccAppContextUtil.getSccTenantInfoManager());
            assertNotNull(SccAppContextUtil.getVccHostInfoManager());

            IDBAccessService dbAccessService = SccAppContextUtil.getDBAccessService();
            // Index 0 gives a DAO on the VCC main schema; the row ties SCC tenant 61 to domain id
            // 6001, and INSERT IGNORE keeps a rerun from failing on the existing key.
            try (F9JdbcDao dao = dbAccessService.getVccMainDao(0)) {
                dao.update("INSERT IGNORE INTO SCIM.tenants VALUES (61, 6001)");
                assertEquals("Five9App", dao.queryForObject("SELECT DATABASE()", (rs, i) -> rs.getString(1)));
            }
            // A write DAO for tenant 61 is expected to land on the SCIM schema.
            try (F9JdbcDao dao = dbAccessService.getSccDao(61, DBConnType.WRITE_CONN)) {
                assertEquals("SCIM", dao.queryForObject("SELECT DATABASE()", (rs, i) -> rs.getString(1)));
            }
            try (F9JdbcDao dao = dbAccessService.getSccDao(61, DBConnType.READ_CONN)) {
                // A query that matches no row yields null from queryForObject instead of throwing,
                // here over the read connection.
                assertNull(dao.queryForObject("SELECT name FROM Five9App.id WHERE name = 'none'", (rs, i) -> rs.getString(1)));
            }
            // The tenant manager reads the row inserted above, so tenant 61 resolves to 6001.
            assertEquals(6001L, SccAppContextUtil.getSccTenantInfoManager().getTenantInfo(61).getFive9domainid());

            // Each cast picks which interface the listener sees: the first lambda acts as close(),
            // the second as destroy().
            SccShutdownListener.registerObject((AutoCloseable) closed::incrementAndGet);
            SccShutdownListener.registerObject((DisposableBean) destroyed::incrementAndGet);
            // Nothing is disposed before the context closes.
            assertEquals(0, closed.get() + destroyed.get());
        }
        // After close, each registered object was called exactly once.
        assertEquals(1, closed.get());
        assertEquals(1, destroyed.get());
        // already stopping: disposed at once
        SccShutdownListener.registerObject((AutoCloseable) closed::incrementAndGet);
        // A registration after shutdown runs close() immediately, so the count goes from 1 to 2.
        assertEquals(2, closed.get());
    }

    @Test
    void idsAreConsecutiveAndReservedTenAtATime() throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            EntityIdFactoryRegistry registry = context.getBean(EntityIdFactoryRegistry.class);
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(0)) {
                // Removing the 'skill' counter row lets getIdFor with a start value begin there,
                // so 500 comes back as the first id.
                dao.update("DELETE FROM id WHERE name = 'skill'");
            }
            // The registry and the factory for the VCC main database share one sequence, so three
            // calls give first, first+1 and first+2.
            long first = registry.getIdFor("campaign");
            assertEquals(first + 1, (long) registry.getIdFor("campaign"));
            assertEquals(first + 2, (long) registry.getFactoryForDB(EntityType.VCC_MAIN_DB).getIdFor("campaign"));
            assertEquals(500L, (long) registry.getIdFor("skill", 500));
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(0)) {
                // Only three ids were taken, yet the stored counter reads first+10 because a block
                // of ten was reserved on the first call; for example, first = 21 leaves 31 in the
                // row.
                assertEquals(first + 10, (long) dao.queryForObject("SELECT id FROM id WHERE name = 'campaign'", (rs, i) -> rs.getLong(1)));
            }
        }
    }
}
