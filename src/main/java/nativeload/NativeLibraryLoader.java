package nativeload;

/**
 * Loads native libraries by name for the image pipeline's loaders.
 */
public class NativeLibraryLoader {

  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }
}
