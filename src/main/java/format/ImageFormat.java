package format;

/**
 * The type of an image's encoding format.
 */
public class ImageFormat {
}
