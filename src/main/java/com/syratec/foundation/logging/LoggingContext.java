/*
 * Keeps Log4j ThreadContext entries that tag log lines on the current thread with tenant,
 * interaction and profile details. Each inject method reads a context object and writes its fields
 * through LoggingField.setValue, which routes back to setLogContext. That method stores a
 * pre-formatted value, or removes the key when the value is null or blank. Entries stay on the
 * thread until clearContext or clearAllContext removes them.
 */
package com.syratec.foundation.logging;

import org.apache.logging.log4j.ThreadContext;

public class LoggingContext {

  /**
   * Short codes used as ThreadContext map keys; toString returns the code, and setLogContext uses
   * it as the key.
   */
  public enum Field implements LoggingField {
    ACTION("A"),
    CORRELATION_ID("CID"),
    DOMAIN_ID("D"),
    ELAPSED_TIME("ET"),
    EW_CHAT_ENABLED("EWC"),
    EW_EMAIL_ENABLED("EWE"),
    EXTERNAL_ID("EXT"),
    FILE_PATH("FILE"),
    INTERACTION_ID("I"),
    MEDIA_TYPE("M"),
    MSG_ID("MSG"),
    PROFILE_ID("PID"),
    PROFILE_NAME("P"),
    TENANT_ID("T"),
    USER_ID("U");

    private final String ctxName;

    Field(String ctxName) {
      this.ctxName = ctxName;
    }

    @Override
    public String toString() {
      return this.ctxName;
    }
  }

  public static void injectTenantContext(ILoggingTenantContext tenant) {
    if (tenant == null) {
      return;
    }
    Field.DOMAIN_ID.setValue(tenant.getDomainId());
    Field.TENANT_ID.setValue(tenant.getTenantId());
  }

  public static void injectInteractionContext(ILoggingInteractionContext intx) {
    if (intx == null) {
      return;
    }
    Field.INTERACTION_ID.setValue(intx.getInteractionId());
    Field.MEDIA_TYPE.setValue(intx.getMediaType());
    Field.DOMAIN_ID.setValue(intx.getDomainId());
    Field.TENANT_ID.setValue(intx.getTenantId());
    Field.USER_ID.setValue(intx.getUserId());
  }

  public static void injectProfileContext(ILoggingProfileContext profile) {
    if (profile == null) {
      return;
    }
    Field.PROFILE_ID.setValue(profile.getProfileId());
    Field.PROFILE_NAME.setValue(profile.getProfileName());
    // Flags are stored as Y or N, so a false flag still writes an entry, unlike a null value,
    // which removes the key.
    Field.EW_CHAT_ENABLED.setValue(profile.isEnabledForEW4Chat() ? "Y" : "N");
    Field.EW_EMAIL_ENABLED.setValue(profile.isEnabledForEW4Email() ? "Y" : "N");
  }

  public static void setLogContext(LoggingField key, Object value) {
    if (key == null) {
      return;
    }
    // A null value becomes a null string, which the overload below treats as a removal.
    setLogContext(key.toString(), (value != null) ? (value.toString()) : (null));
  }

  public static void setLogContext(String ctx, String value) {
    if (ctx == null) {
      return;
    }
    if (value == null || value.trim().isEmpty()) {
      clearContext(ctx);
    } else {
      // The stored value carries its own leading space and key, e.g. key T and value 42 store "
      // T:42".
      ThreadContext.put(ctx, " " + ctx + ":" + value);
    }
  }

  public static void clearAllContext() {
    ThreadContext.clearMap();
  }

  /**
   * Clears through the null-value path, which ends in ThreadContext.remove with the short code.
   */
  public static void clearContext(Field field) {
    setLogContext(field, null);
  }

  public static void clearContext(String ctx) {
    if (ctx == null) {
      return;
    }
    ThreadContext.remove(ctx);
  }
}
