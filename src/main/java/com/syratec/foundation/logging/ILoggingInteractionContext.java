/*
 * Interaction, user and media-type values, plus tenant ids, for log context injection.
 */
package com.syratec.foundation.logging;

public interface ILoggingInteractionContext extends ILoggingTenantContext {

  String getInteractionId();

  String getUserId();

  Integer getMediaType();
}
