/*
 * Cuts a face box out of a frame. The box is first clipped to the bitmap's bounds, then the kept
 * pixels are copied into a new bitmap.
 */
package exif;

import android.graphics.Bitmap;

public class BitmapCropper {
  /**
   * Copies the part of the box that lies inside the bitmap; a box with no pixels inside it is an
   * AnalysisException.
   */
  public static Bitmap crop(Bitmap source, int x, int y, int width, int height) throws AnalysisException {
    // Each edge is clipped to the bitmap. For a 100x80 bitmap and the box -10,70 30x20, this gives
    // left 0, top 70, right 20 and bottom 80, so the crop is 20x10.
    final int left = Math.max(0, x);
    final int top = Math.max(0, y);
    final int right = Math.min(source.getWidth(), x + width);
    final int bottom = Math.min(source.getHeight(), y + height);
    // Equal edges also mean an empty crop, so a zero or negative width or height throws as well.
    if (right <= left || bottom <= top) {
      throw new AnalysisException("Face box " + x + "," + y + " " + width + "x" + height + " is outside the frame");
    }
    final int w = right - left;
    final int h = bottom - top;
    final int[] pixels = new int[w * h];
    // A stride of w packs the rows densely, so the array holds exactly the w*h kept pixels, row by
    // row.
    source.getPixels(pixels, 0, w, left, top, w, h);
    // The copy is always ARGB_8888, whatever config the source bitmap has.
    final Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    cropped.setPixels(pixels, 0, w, 0, 0, w, h);
    return cropped;
  }
}
