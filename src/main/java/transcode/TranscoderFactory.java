package transcode;

/**
 * The type of the factories that make image transcoders.
 */
public interface TranscoderFactory {
}
