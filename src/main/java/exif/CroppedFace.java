/*
 * Wraps a cropped face bitmap. A per-pixel luminance array is computed once, at construction, in
 * the row-major order that getPixels uses.
 */
package exif;

import android.graphics.Bitmap;

/**
 * The face part of a frame, with the luminance (0 to 255) of each of its pixels.
 */
public class CroppedFace {
  private final Bitmap bitmap;
  private final int[] luminance;

  public CroppedFace(Bitmap bitmap) {
    this.bitmap = bitmap;
    final int w = bitmap.getWidth();
    final int h = bitmap.getHeight();
    // Stride w means that index i is row i / w, column i % w.
    final int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    luminance = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      final int p = pixels[i];
      // The weights of 299, 587 and 114 per thousand ignore alpha and sum to 1000. White therefore
      // gives 255, and pure red gives 299*255/1000 = 76 after integer division.
      luminance[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
    }
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * Returns the internal array itself, so writing into it changes this face's luminance.
   */
  public int[] getLuminance() {
    return luminance;
  }
}
