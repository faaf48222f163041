/*
 * Carries an optional VCC domain id and SCC tenant id, and makes one context per thread available
 * through a static ThreadLocal. Code deeper in a call can read it with get() without it being
 * passed along. Callers either use execute or pair set with clear themselves.
 */
package com.syratec.foundation.db;

import java.util.OptionalLong;
import java.util.function.Function;

/**
 * A context for DB operations.
 */
public class DBContext {

    /**
     * A value stays on its thread until removed, so a pooled thread keeps a stale context if clear
     * is skipped.
     */
    private static ThreadLocal<DBContext> CONTEXT = new ThreadLocal<>();

    private OptionalLong vccDomainId = OptionalLong.empty();
    private OptionalLong sccTenantId = OptionalLong.empty();

    public DBContext() {
    }

    /**
     * OptionalLong.of unboxes vccDomainId, so a null id throws NullPointerException; a null
     * sccTenantId becomes empty.
     */
    public DBContext(Long vccDomainId, Long sccTenantId) {
        this.vccDomainId = OptionalLong.of(vccDomainId);
        this.sccTenantId = sccTenantId == null ? OptionalLong.empty() : OptionalLong.of(sccTenantId);
    }

    public DBContext(long vccDomainId) {
        this(vccDomainId, null);
    }

    /**
     * Afterward the thread has no context, even if one was set before the call; F9DBAccess.execute
     * restores the earlier context instead.
     */
    public <R> R execute(final SQLDataEntity sqlDataEntity, final Function<SQLDataEntity, R> processor) {
        CONTEXT.set(this);
        try {
            return processor.apply(sqlDataEntity);
        } finally {
            CONTEXT.remove();
        }
    }

    public static DBContext get() {
        return CONTEXT.get();
    }

    public static void set(DBContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        CONTEXT.remove();
    }

    public static boolean hasContext() {
        return CONTEXT.get() != null;
    }

    public OptionalLong getVccDomainId() {
        return vccDomainId;
    }

    public OptionalLong getSccTenantId() {
        return sccTenantId;
    }

    @Override
    public String toString() {
        return "DBContext{" +
                "vccDomainId=" + vccDomainId +
                ", sccTenantId=" + sccTenantId +
                '}';
    }
}
