/*
 * Stand-in for React Native's NativeModule: what a ReactPackage hands to the host.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();
}
