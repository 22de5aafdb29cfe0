/*
 * Builds a NativeJpegTranscoderFactory by looking up its (int, boolean, boolean) constructor
 * through reflection and calling it with the three arguments given to create. Each reflective
 * failure is rethrown as a RuntimeException with the same message about the native-imagetranscoder
 * dependency, and the original exception is kept as the cause.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.imagepipeline.transcoder.ImageTranscoderFactory;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates the native JPEG transcoder factory through its constructor.
 */
public final class NativeJpegTranscoderFactoryCreator {

  public static ImageTranscoderFactory create(
      final int maxBitmapSize,
      final boolean useDownSamplingRatio,
      final boolean ensureTranscoderLibraryLoaded) {

    try {
      // getConstructor finds only public constructors whose parameter types match these primitive
      // class literals exactly; the int and booleans are autoboxed into the varargs array.
      return NativeJpegTranscoderFactory.class.getConstructor(int.class, boolean.class, boolean.class)
          .newInstance(maxBitmapSize, useDownSamplingRatio, ensureTranscoderLibraryLoaded);
    } catch (final NoSuchMethodException e) {
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", e);
    } catch (final SecurityException se) {
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", se);
    } catch (final InstantiationException ie) {
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", ie);
    } catch (final InvocationTargetException it) {
      // An exception thrown inside the constructor arrives wrapped here; its getCause holds the
      // constructor's own exception.
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", it);
    } catch (final IllegalAccessException iac) {
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", iac);
    } catch (final IllegalArgumentException iar) {
      // This exception is unchecked, so catching it only sends argument mismatches to the same
      // wrapped message.
      throw new RuntimeException("Dependency ':native-imagetranscoder' is needed to use the default" +
          " native image transcoder.", iar);
    }
  }

}
