/*
 * Stand-in for React Native's ReactApplicationContext: the host gives it the JS modules that
 * getJSModule hands back, and it runs the native-modules queue as one background thread.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<Class<?>, Object> mJSModules = new HashMap<>();
  private final ExecutorService mNativeModulesQueueThread = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "native_modules");
    thread.setDaemon(true);
    return thread;
  });

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public <T> void setJSModule(Class<T> jsInterface, T module) {
    mJSModules.put(jsInterface, module);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mJSModules.get(jsInterface));
  }

  public void runOnNativeModulesQueueThread(Runnable runnable) {
    mNativeModulesQueueThread.execute(runnable);
  }
}
