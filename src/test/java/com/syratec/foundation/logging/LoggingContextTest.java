/*
 * Checks that LoggingContext writes interaction and profile values into the log4j ThreadContext
 * under short keys, each stored with a leading space and its key, and that single fields can be
 * set or cleared and the whole context emptied. A second test checks that the JSONUtil getters
 * convert between strings and numbers, fall back to defaults, and that SerializerUtil turns a map
 * and a bare object into JSON.
 */
package com.syratec.foundation.logging;

import com.syratec.foundation.serializer.SerializerUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggingContextTest {

    @Test
    void contextFieldsGoToTheThreadContext() {
        LoggingContext.injectInteractionContext(new ILoggingInteractionContext() {
            public String getInteractionId() { return "i-1"; }
            public String getUserId() { return "u-1"; }
            public Integer getMediaType() { return 2; }
            public Long getTenantId() { return 7L; }
            public Long getDomainId() { return 70L; }
        });
        LoggingContext.injectProfileContext(new ILoggingProfileContext() {
            public Long getProfileId() { return 5L; }
            public String getProfileName() { return "sales"; }
            public boolean isEnabledForEW4Chat() { return true; }
            public boolean isEnabledForEW4Email() { return false; }
        });
        // Each value is stored as a space, the key, a colon and the value. For example, tenant id
        // 7 becomes " T:7".
        assertEquals(" I:i-1", ThreadContext.get("I"));
        assertEquals(" T:7", ThreadContext.get("T"));
        assertEquals(" D:70", ThreadContext.get("D"));
        assertEquals(" M:2", ThreadContext.get("M"));
        assertEquals(" P:sales", ThreadContext.get("P"));
        // Booleans become Y or N.
        assertEquals(" EWC:Y", ThreadContext.get("EWC"));
        assertEquals(" EWE:N", ThreadContext.get("EWE"));

        LoggingContext.setLogContext(LoggingContext.Field.ACTION, "login");
        assertEquals(" A:login", ThreadContext.get("A"));
        // A blank value removes the key instead of storing it.
        LoggingContext.setLogContext(LoggingContext.Field.ACTION, " ");
        assertFalse(ThreadContext.containsKey("A"));
        LoggingContext.clearContext(LoggingContext.Field.USER_ID);
        assertFalse(ThreadContext.containsKey("U"));
        LoggingContext.clearAllContext();
        // clearAllContext removes every key, including those set by the injected contexts.
        assertNull(ThreadContext.get("T"));
    }

    @Test
    void jsonGettersAndSerializer() {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"n\":12,\"ns\":\"13\",\"b\":true,\"o\":{\"k\":1},\"a\":[1,\"2\"],\"as\":\"[3]\",\"bad\":\"y\"}");
        assertEquals("x", JSONUtil.getString(json, "s"));
        // A number asked for as a string comes back as its text, and a numeric string such as "13"
        // parses as a long.
        assertEquals("12", JSONUtil.getString(json, "n"));
        assertEquals("d", JSONUtil.getString(json, "missing", "d"));
        assertEquals(12L, JSONUtil.getLong(json, "n"));
        assertEquals(13L, JSONUtil.getLong(json, "ns"));
        // A non-numeric value falls back to the given default; getInt without a default returns
        // -1.
        assertEquals(-1L, JSONUtil.getLong(json, "bad", -1L));
        assertEquals(12, JSONUtil.getInt(json, "n"));
        assertEquals(-1, JSONUtil.getInt(json, "bad"));
        assertNull(JSONUtil.getInteger(json, "missing"));
        assertTrue(JSONUtil.getBoolean(json, "b", false));
        assertFalse(JSONUtil.getBoolean(json, "bad", false));
        assertEquals(1, JSONUtil.getJSONObject(json, "o").getInt("k"));
        // A string value asked for as an object gives null when the flag is true.
        assertNull(JSONUtil.getJSONObject(json, "s", true));
        assertArrayEquals(new Long[]{1L, 2L}, JSONUtil.convertToLongsArray(json.getJSONArray("a")));
        // A string that holds an array is parsed, and a value that is already an array is returned
        // as it is.
        assertEquals(3, JSONUtil.getJSONArrayFromString(json, "as").getInt(0));
        assertEquals(2, JSONUtil.getJSONArrayFromString(json, "a").length());
        // Each element of the array maps to itself.
        assertEquals(Map.of(3L, 3L), JSONUtil.getJSONArrayAsMapOfLong(new JSONObject("{\"l\":[3]}"), "l"));
        assertEquals(Long.valueOf(5), JSONUtil.getLongByIndex(new JSONArray("[5]"), 0, null));
        // An index past the end gives null.
        assertNull(JSONUtil.getJSONObjectByIndex(new JSONArray("[5]"), 1));

        assertEquals("{\"name\":\"a\"}", SerializerUtil.serialize(Map.of("name", "a")));
        assertEquals("{}", SerializerUtil.serialize(new Object()));
    }
}
