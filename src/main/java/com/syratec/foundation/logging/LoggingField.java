/*
 * Lets a field write its own value into the log context through LoggingContext, keyed by its
 * toString.
 */
package com.syratec.foundation.logging;

public interface LoggingField {

  default void setValue(Object value) {
    LoggingContext.setLogContext(this, value);
  }
}
