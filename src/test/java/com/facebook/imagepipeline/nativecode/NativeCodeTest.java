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
    a_2.a();
    b_2.a();
    d_2.a();
    d_2.a();
  }

  @Test
  public void c2BuildsTheNativeJpegTranscoderFactory() {
    assertTrue(c_2.a(2048, false, true) instanceof NativeJpegTranscoderFactory);
  }
}
