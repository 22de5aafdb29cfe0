package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public class d_2 {

  // Whether the library has already been loaded.
  private static boolean a = false;

  /**
   * Synchronized so concurrent callers load at most once. The flag is set only after loading
   * returns, so a failed load can be retried.
   */
  public static synchronized void a() {
    if(!a) {
      NativeLoader.loadLibrary("native-imagetranscoder");
      a = true;
    }
  }
}
