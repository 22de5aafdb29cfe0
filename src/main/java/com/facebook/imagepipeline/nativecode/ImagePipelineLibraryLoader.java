/*
 * Loads the imagepipeline native library through NativeLoader each time load is called, keeping no
 * flag for earlier loads.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the imagepipeline native library.
 */
public class ImagePipelineLibraryLoader {
  /**
   * Always empty, because it wraps a new, empty list in an unmodifiable view.
   */
  public static final List<String> a = Collections.unmodifiableList(
      new ArrayList<String>()
  );

  public static void load() {
    NativeLoader.loadLibrary("imagepipeline");
  }
}
