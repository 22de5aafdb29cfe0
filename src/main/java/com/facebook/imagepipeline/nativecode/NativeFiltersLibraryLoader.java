package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

/**
 * Loads the native filters library.
 */
public class NativeFiltersLibraryLoader {

  /**
   * Loads by name on every call; NativeImageTranscoderLibraryLoader is the variant that loads
   * only once.
   */
  public static void load() {
    NativeLoader.loadLibrary("native-filters");
  }
}
