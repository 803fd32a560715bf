/*
 * A checked exception holding only a message, so callers of BitmapCropper.crop must catch or
 * declare it.
 */
package exif;

/**
 * A frame that could not be analyzed, such as a face box that lies outside the frame.
 */
public class AnalysisException extends Exception {
  public AnalysisException(String message) {
    super(message);
  }
}
