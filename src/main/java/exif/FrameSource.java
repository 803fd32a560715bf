package exif;

/**
 * The camera that frames come from, as far as frame analysis needs it.
 */
public interface FrameSource {
  /** The lens focal length in millimetres (see CameraUtils.getFocalLength); null when unknown. */
  Float getFocalLength();
}
