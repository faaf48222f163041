/*
 * Holds one Hazelcast instance and hands out named locks and maps from it, so lock code never
 * calls the Hazelcast entry points directly. The constructor that runs decides whether the
 * instance is a client joining a remote cluster or an embedded member that reuses one already
 * running under the config's instance name. Every other method delegates to that one instance.
 */
package com.syratec.foundation.hazelcast;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class HazelcastInstanceWrapper {

    private final HazelcastInstance instance;

    public HazelcastInstanceWrapper(@NonNull ClientConfig config) {
        instance = HazelcastClient.newHazelcastClient(config);
    }

    public HazelcastInstanceWrapper(@NonNull Config config) {
        instance = Hazelcast.getOrCreateHazelcastInstance(config);
    }

    public void shutdown() {
        instance.shutdown();
    }

    public ILock getLock(String keyName) {
        // Null, empty and whitespace-only names are all rejected here, before Hazelcast sees them.
        if(!StringUtils.isNotBlank(keyName)) {
            throw new IllegalArgumentException("Key must not be blank.");
        }
        return instance.getLock(keyName);
    }

    public <K, V> IMap<K, V> getLockMap(String lockMapName) {
        if(!StringUtils.isNotBlank(lockMapName)) {
            throw new IllegalArgumentException("lockMapName must not be blank.");
        }
        return instance.getMap(lockMapName);
    }

    public String getName() {
        return instance.getName();
    }
}
