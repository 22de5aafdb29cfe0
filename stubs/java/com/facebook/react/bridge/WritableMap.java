/*
 * Stand-in for React Native's WritableMap: keeps the put values so the host can read them.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableMap {
  private final Map<String, String> mStrings = new HashMap<>();

  public void putString(String key, String value) {
    mStrings.put(key, value);
  }

  public String getString(String key) {
    return mStrings.get(key);
  }
}
