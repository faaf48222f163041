/*
 * Starts the example application with command-line settings under app.test and checks how
 * SccAppConfig reads them: typed getters, defaults for missing keys, empty values, comma-separated
 * lists and nested objects. A second test loads a query bean from Spring XML into a child context
 * of the running application and runs it through the application's SQLDataEntity.
 */
package com.syratec.foundation;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.SQLDataEntity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SccAppConfigServiceTest {

    @Test
    void settingsOfTheContext() {
        // Each --app.test.* argument becomes a setting of the test object; the spaces in "1, 2,3"
        // and "a, b" check that list items are trimmed.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--app.test.name=abc", "--app.test.count=5", "--app.test.rate=1.5", "--app.test.on=true", "--app.test.empty=",
                "--app.test.ids=1, 2,3", "--app.test.names=a, b", "--app.test.nested.key=v")) {
            SccAppConfigService service = SccAppContextUtil.getAppConfigService();
            SccAppConfig test = service.getAppSettings().getHMObject("test");
            assertEquals("abc", test.getString("name"));
            assertEquals(5, test.getInt("count"));
            // A key that is present wins over the default, so count reads as 5, not 7.
            assertEquals(5L, test.getLong("count", 7));
            assertEquals(1.5, test.getDouble("rate"));
            assertTrue(test.getBoolean("on"));
            // An empty value counts as present, so getString returns "" instead of the default,
            // and the int, boolean and list getters read it as 0, false and an empty list instead
            // of their defaults.
            assertEquals("", test.getString("empty", "default"));
            assertEquals(0, test.getInt("empty", 7));
            assertFalse(test.getBoolean("empty", true));
            assertEquals(Collections.emptyList(), test.getIntList("empty", Arrays.asList(9)));
            assertEquals("default", test.getString("missing", "default"));
            assertEquals(7, test.getInt("missing", 7));
            // A missing key read without a default gives 0.
            assertEquals(0, test.getLong("missing"));
            assertEquals(2.5, test.getDouble("missing", 2.5));
            assertEquals(Arrays.asList(1, 2, 3), test.getIntList("ids", null));
            assertEquals(Arrays.asList("a", "b"), test.getStringList("names", null));
            assertEquals(Arrays.asList("x"), test.getStringList("missing", Arrays.asList("x")));
            assertEquals("v", test.getHMObject("nested").getString("key"));
            assertNull(test.getHMObject("missing"));
            // Asking for a nested object where a plain value is stored throws, while a missing
            // object gives null.
            assertThrows(RuntimeException.class, () -> test.getHMObject("name"));
            // Numeric getters parse the text and let NumberFormatException escape for text such as
            // "abc".
            assertThrows(NumberFormatException.class, () -> test.getInt("name"));

            SccAppConfig example = service.getAppSvcSetting("example");
            // This value comes from the application's own configuration, not from the command
            // line.
            assertEquals("http://127.0.0.1:8080/example", example.getString("url"));
            // Repeated lookups return the same instance.
            assertSame(example, service.getAppSvcSetting("example"));
            assertNull(service.getAppSvcSetting("missing"));
        }
    }

    @Test
    void queryDeclaredInSpringXmlRuns() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class);
             GenericXmlApplicationContext queries = new GenericXmlApplicationContext()) {
            // The parent gives the XML beans access to the application's beans; refresh must
            // follow load before getBean can be called.
            queries.setParent(context);
            queries.load("classpath:com/syratec/foundation/db/queries.xml");
            queries.refresh();
            Query query = queries.getBean("roleByName", Query.class);
            SQLDataEntity sql = context.getBean(SQLDataEntity.class);
            // Runs roleByName with the name Hazelcast and expects id 4, the id of
            // ClusterRole.HAZELCAST.
            assertEquals(4L, (long) sql.singletonSelect(query, "name", "Hazelcast", row -> row.getLong("id")));
        }
    }
}
