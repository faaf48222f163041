/*
 * Answers boolean feature-flag queries through a Launch Darkly client that is created lazily on
 * first use, with an SDK key read from the vcc_config table. isEnabled asks the holder for the
 * client. If no client can be built because the key is missing, empty or unreadable, it logs and
 * returns the caller's default. Otherwise it builds a user from a fixed key plus the given
 * attributes and evaluates the flag. close, run when the bean is destroyed, closes the client only
 * if one was created.
 */
package com.syratec.foundation.featuremanager;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.launchdarkly.client.LDClient;
import com.launchdarkly.client.LDClientInterface;
import com.launchdarkly.client.LDUser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeatureManagerImpl implements FeatureManager {
    private static final Logger log = LoggerFactory.getLogger(FeatureManagerImpl.class);
    private static final String LAUNCH_DARKLY_SDK_KEY_PROPERTY = "launch_darkly.sdk_key";
    private static final String LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE = "Launch Darkly client is null, returning default value";
    private static final String FOUNDATION_LIB_USER_ID = "foundation-lib";
    private static final String QRY_LOAD_PROPERTY_VALUE = "SELECT property_value from vcc_config WHERE property_name = ?";

    @Autowired
    IDBAccessService dbAccessSvc;

    // Launch Darkly SDK key supplier. Provides SDK key taken from the DB
    private final Supplier<String> sdkKeySupplier = Suppliers.memoizeWithExpiration(this::loadSDKKey, 1, TimeUnit.MINUTES);

    // Launch Darkly Client instance holder
    private final LDClientHolder clientHolder = new LDClientHolder();

    @Override
    public boolean isEnabled(String featureName, Map<String, String> attributes, boolean defaultValue) {

        LDClientInterface ldClient = clientHolder.getLDClient();

        if (ldClient == null) {
            log.warn(LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE);
            return defaultValue;
        }
        LDUser ldUser = buildLDUser(attributes);
        return ldClient.boolVariation(featureName, ldUser, defaultValue);
    }

    @PreDestroy
    public void close() throws IOException {
        // Reads the field directly rather than calling getLDClient, so shutdown never creates a
        // client just to close it.
        LDClientInterface ldClient = clientHolder.ldClientInstance;
        if (ldClient != null) {
            ldClient.close();
        }
    }

    private LDUser buildLDUser(Map<String, String> attributes) {
        final LDUser.Builder builder = makeLDUserBuilder();

        if (attributes != null) {
            // Each map entry becomes a custom string attribute; a null map gives a user with only
            // the fixed key.
            attributes.forEach(builder::custom);
        }

        return builder.build();
    }

    /**
     * Protected so a subclass can supply a different builder, for example one with another user
     * key.
     */
    protected LDUser.Builder makeLDUserBuilder() {
        return new LDUser.Builder(FOUNDATION_LIB_USER_ID);
    }

    private String loadSDKKey() {
        return loadPropertyValue(LAUNCH_DARKLY_SDK_KEY_PROPERTY);
    }

    private String loadPropertyValue(String name) {
        // try-with-resources closes the DAO on every path, including when the query throws.
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            return dao.queryForObject(QRY_LOAD_PROPERTY_VALUE, new Object[] { name },
                    (rs, rowNum) -> rs.getString("property_value"));
        } catch (Exception e) {
            log.error("loadPropertyValue() - Exception[{}], PropertyName[{}]", e.getMessage(), name, e);
            return null;
        }
    }

    private final class LDClientHolder {
        private volatile LDClientInterface ldClientInstance;

        public LDClientInterface getLDClient() {
            // May return null which should be handled by the caller
            if (ldClientInstance == null) {
                // The volatile field and the second null check inside the lock make concurrent
                // first callers build only one client.
                synchronized (this) {
                    if (ldClientInstance == null) {
                        String sdkKey = sdkKeySupplier.get();
                        // A null or empty key leaves the field null, so every later call tries
                        // again to build the client.
                        if (sdkKey != null && !sdkKey.isEmpty()) {
                            ldClientInstance = new LDClient(sdkKey);
                        } else {
                            log.error("Launch Darkly SDK property is not specified");
                        }
                    }
                }
            }
            return ldClientInstance;
        }
    }
}
