package com.facebook.imagepipeline.nativecode;

import static org.junit.Assert.assertTrue;

import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric like the other tests, so the libraries load in one class loader. */
@RunWith(RobolectricTestRunner.class)
public class NativeCodeTest {
  /** The host's part: in an app, SoLoader sets up NativeLoader. */
  @Before
  public void initNativeLoader() {
    NativeLoader.initIfUninitialized(new SystemDelegate());
  }

  @Test
  public void loadersLoadTheirLibraries() {
    ImagePipelineLibraryLoader.load();
    NativeFiltersLibraryLoader.load();
    NativeImageTranscoderLibraryLoader.ensureLoaded();
    NativeImageTranscoderLibraryLoader.ensureLoaded();
  }

  @Test
  public void createBuildsTheNativeJpegTranscoderFactory() {
    assertTrue(NativeJpegTranscoderFactoryCreator.create(2048, false, true)
        instanceof NativeJpegTranscoderFactory);
  }
}
