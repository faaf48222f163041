/*
 * Maps each local lock type to its timeout settings; Lombok's constructor rejects a null map.
 */
package com.syratec.foundation.lock.local.impl;

import com.syratec.foundation.lock.LockConfig;
import com.syratec.foundation.lock.local.LocalLockType;

import java.util.Map;

import lombok.Data;
import lombok.NonNull;

@Data
public class LocalLockFactoryConfig {

  @NonNull
  private final Map<LocalLockType, LockConfig> lockTypeConfig;

}
