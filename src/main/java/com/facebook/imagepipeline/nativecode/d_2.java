package com.facebook.imagepipeline.nativecode;

public class d_2 {

  // Whether the library has already been loaded.
  private static boolean a = false;

  /**
   * Synchronized so concurrent callers load at most once. The flag is set only after loading
   * returns, so a failed load can be retried.
   */
  public static synchronized void a() {
    if(!a) {
      nativeload.NativeLibraryLoader.loadLibrary("native-imagetranscoder");
      a = true;
    }
  }
}
