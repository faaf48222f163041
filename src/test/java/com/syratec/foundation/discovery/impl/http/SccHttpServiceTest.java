/*
 * Starts the example application and a local echo server, writes rows that lead tenant 7101 to a
 * cluster of role SES at the echo server's port, then calls SccHttpService with configs naming
 * that role and tenant. The echo server's reply shows the method, path, Authorization header,
 * X-Test header and body that reached it, so each assertion checks how the service built the call.
 */
package com.syratec.foundation.discovery.impl.http;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.httpclient.EchoServer;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.RequestEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SccHttpServiceTest {

    @Test
    void callsGoToTheEndpointOfTheTenantsService() throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class);
             EchoServer server = new EchoServer()) {
            // tenant 7101 is domain 7101 on data center 7101, its SES cluster is the echo server
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(-1L)) {
                // INSERT IGNORE keeps rows left from an earlier run, but the cluster row is
                // deleted and inserted again because its port must match this run's echo server,
                // which binds a different free port each time.
                for (String sql : new String[]{
                        "INSERT IGNORE INTO data_center VALUES (7101, 'dc-7101')",
                        "INSERT IGNORE INTO provider VALUES (7101, 7101)",
                        "INSERT IGNORE INTO host VALUES (7101, 7101)",
                        "INSERT IGNORE INTO domain_host VALUES (7101, 7101)",
                        "INSERT IGNORE INTO farm (id, name) VALUES (7101, 'text-7101')",
                        "INSERT IGNORE INTO cluster_role VALUES (7101, 'SCC Events', 'SES')",
                        "DELETE FROM cluster WHERE id = 7101",
                        "INSERT INTO cluster (id, cluster_role_fk, virtual_host, port) VALUES (7101, 7101, '127.0.0.1', " + server.getPort() + ")",
                        "INSERT IGNORE INTO cluster_member (id, cluster_fk, data_center_fk, host) VALUES (7101, 7101, 7101, 'a')",
                        "INSERT IGNORE INTO farm_cluster VALUES (7101, 7101)",
                        "INSERT IGNORE INTO domain (id, domain_host_fk, pdc_text_farm_fk) VALUES (7101, 7101, 7101)",
                        "INSERT IGNORE INTO SCIM.tenants VALUES (7101, 7101)"}) {
                    dao.update(sql);
                }
            }
            SccHttpService service = context.getBean(SccHttpService.class);
            SccHttpConfig config = new SccHttpConfig("SES", 7101L, null, "/events/{id}", "user", "pw");
            // The request's own URI points elsewhere; the replies below expect the path to come
            // from the config's template, while the request's X-Test header and body still arrive.
            RequestEntity<Object> request = RequestEntity.post(URI.create("http://elsewhere/")).header("X-Test", "t1").body("b1");

            // "user:pw"
            assertEquals("GET /events/5 auth=Basic dXNlcjpwdw== x=null body=", service.invokeGet(config, String.class, 5).getBody());
            assertEquals("POST /events/6 auth=Basic dXNlcjpwdw== x=t1 body=b1", service.invokePost(config, String.class, request, 6).getBody());
            // With user and password both null the expected reply has auth=null, so no
            // Authorization header is sent.
            assertEquals("PATCH /events/7 auth=null x=t1 body=b1",
                    service.invokePatch(new SccHttpConfig("SES", 7101L, null, "/events/{id}", null, null), String.class, request, 7).getBody());

            // A null role here, and a blank one below, are each expected to be rejected with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> service.invokeGet(new SccHttpConfig(null, 7101L, null, "/events", null, null), String.class));
            assertThrows(IllegalArgumentException.class, () -> service.invokePost(new SccHttpConfig(" ", 7101L, null, "/events", null, null), String.class, request));
        }
    }
}
