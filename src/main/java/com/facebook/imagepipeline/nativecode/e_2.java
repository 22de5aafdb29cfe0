/*
 * Declares three methods: a boolean check on an ImageFormat, and two taking an InputStream and
 * OutputStream, one also with an int scaleNumerator.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.imageformat.ImageFormat;

import java.io.InputStream;
import java.io.OutputStream;

public interface e_2 {

  boolean c(ImageFormat imageFormat);

  void a(
      InputStream inputStream, OutputStream outputStream, int scaleNumerator);

  void b(InputStream inputStream, OutputStream outputStream);
}
