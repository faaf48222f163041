/*
 * Profile id, name and two enablement flags that LoggingContext writes into the log context.
 */
package com.syratec.foundation.logging;

public interface ILoggingProfileContext {

  Long getProfileId();

  String getProfileName();

  boolean isEnabledForEW4Chat();

  boolean isEnabledForEW4Email();
}
