package com.facebook.imagepipeline.nativecode;

/**
 * The native JPEG transcoder factory that c_2 builds.
 */
public class NativeJpegTranscoderFactory implements transcode.TranscoderFactory {

  /**
   * When ensureTranscoderLibraryLoaded is true, the native-imagetranscoder library is loaded
   * through d_2 first.
   */
  public NativeJpegTranscoderFactory(
      final int maxBitmapSize,
      final boolean useDownSamplingRatio,
      final boolean ensureTranscoderLibraryLoaded) {
    if (ensureTranscoderLibraryLoaded) {
      d_2.a();
    }
  }
}
