/*
 * Exposes a React Native module that forwards JSON command strings to the native audio engine
 * through the RnAudioJni singleton. It returns polled float arrays to JavaScript as promises and
 * sends native JSON responses back as RnJsonEvent device events. initialize must run before
 * jsonCommand, WrapperPoll or jsonResponse, because it sets the emitter and the engine reference
 * they use.
 */
package com.cyrevik;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = AudioInModule.NAME)
public class AudioInModule extends ReactContextBaseJavaModule {
  public static final String NAME = "AudioIn";
  /**
   * Static so that RnAudioJni can reach the context through getReactContextSingleton; each newly
   * constructed module replaces it.
   */
  private static ReactApplicationContext mReactContext;
  RnAudioJni mRnAudioJni;
  DeviceEventManagerModule.RCTDeviceEventEmitter mJsEmit;

  public AudioInModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  public static ReactApplicationContext getReactContextSingleton() {
    return mReactContext;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void initialize() {
    super.initialize();
    mJsEmit = mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    mRnAudioJni = RnAudioJni.inst();
    // Registers this module so that native responses passed to RnAudioJni.jniJsonResponse end up
    // in jsonResponse.
    mRnAudioJni.initWithModule(this);
  }

  @ReactMethod
  public void multiply(double a, double b, Promise promise) {
    promise.resolve(a * b);
  }

  @ReactMethod
  public void addListener(String eventName) {
    Log.d(NAME, "Listeners added for event " + eventName);
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    Log.d(NAME, "Listeners removed " + count);
  }

  @ReactMethod
  public void jsonCommand(String json) {
    mRnAudioJni.doNativeJsonCommand(json);
  }

  @ReactMethod
  public void WrapperPoll(Promise promise) {
    WritableArray arr = Arguments.createArray();
    // Every returned float is pushed into the JS array as a double; an empty poll resolves an
    // empty array.
    float[] farr = mRnAudioJni.doNativeWrapperPoll();
    for (int i = 0, len = farr.length; i < len; i++) {
      arr.pushDouble(farr[i]);
    }

    promise.resolve(arr);
  }

  public void jsonResponse(String json) {
    WritableMap map = Arguments.createMap();
    map.putString("json", json);
    mJsEmit.emit("RnJsonEvent", map);
  }
}
