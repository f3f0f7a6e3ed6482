/*
 * Static helper that creates an empty, mutable HashMap whose key and value types are inferred from
 * the caller.
 */
package com.calvotro.core.internal;

import java.util.HashMap;

public final class Maps {
  private Maps() {
  }

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }
}
