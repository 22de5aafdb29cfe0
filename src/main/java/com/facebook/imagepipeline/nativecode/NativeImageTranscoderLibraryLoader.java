/*
 * Loads the native-imagetranscoder library at most once, with the class lock guarding the loaded
 * flag.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public class NativeImageTranscoderLibraryLoader {

  // Whether the library has already been loaded.
  private static boolean loaded = false;

  public static synchronized void ensureLoaded() {
    if(!loaded) {
      NativeLoader.loadLibrary("native-imagetranscoder");
      // Set only after loadLibrary returns, so a load that throws is tried again on the next call.
      loaded = true;
    }
  }
}
