package com.facebook.imagepipeline.nativecode;

/**
 * Loads the native filters library.
 */
public class b_2 {

  /**
   * Loads by name on every call; d_2 is the variant that loads only once.
   */
  public static void a() {
    nativeload.NativeLibraryLoader.loadLibrary("native-filters");
  }
}
