package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

/**
 * Loads the native filters library.
 */
public class b_2 {

  /**
   * Loads by name on every call; d_2 is the variant that loads only once.
   */
  public static void a() {
    NativeLoader.loadLibrary("native-filters");
  }
}
