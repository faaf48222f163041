/*
 * Tenant and domain ids that LoggingContext writes into the per-thread log context.
 */
package com.syratec.foundation.logging;

public interface ILoggingTenantContext {

  Long getTenantId();

  Long getDomainId();
}
