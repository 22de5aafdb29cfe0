/*
 * Stand-in for React Native's Promise: the host settles the JavaScript promise with the value.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);
}
