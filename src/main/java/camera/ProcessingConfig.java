/*
 * Immutable frame limits, fixed once built because every field is final. defaults() builds a new
 * instance on each call, with face bounds 0.35 and 0.7 and a brightness cap of 0.85.
 */
package camera;

/**
 * Limits a frame is judged by: the face's normalized size must lie between minFaceSize and
 * maxFaceSize, and its mean brightness (0 to 1) must not pass maxBrightness.
 */
public class ProcessingConfig
{
    public final double minFaceSize;
    public final double maxFaceSize;
    public final float maxBrightness;

    public ProcessingConfig(final double minFaceSize, final double maxFaceSize, final float maxBrightness) {
        this.minFaceSize = minFaceSize;
        this.maxFaceSize = maxFaceSize;
        this.maxBrightness = maxBrightness;
    }

    public static ProcessingConfig defaults() {
        return new ProcessingConfig(0.35, 0.7, 0.85f);
    }
}
