/*
 * Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JS module
 * that sends device events to JavaScript; the host hands it in through the context.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
