/*
 * Static helpers that read a lens focal length from camera characteristics and turn EXIF strings,
 * integers and floats into Double, giving null for null input. They also shrink a rectangle about
 * its centre and map relative bounds to metering coordinates.
 */
package camera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;

import exif.RationalParser;

public class CameraUtils
{
    public static Float getFocalLength(final CameraCharacteristics characteristics) {
        final float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (availableFocalLengths == null) {
            return null;
        }
        // Only the first listed focal length is returned, and the rest of the array is ignored.
        return availableFocalLengths[0];
    }

    public static Double parseExifDouble(final String value) {
        if (value == null) {
            return null;
        }
        // A slash marks a fraction such as "28/10", which is handed to RationalParser instead of
        // Double.valueOf.
        if (value.contains("/")) {
            return new RationalParser().parse(value);
        }
        try {
            return Double.valueOf(value);
        }
        catch (NumberFormatException ignored) {
            // Text that is neither a fraction nor a plain number, such as "abc", yields null
            // rather than throwing.
            return null;
        }
    }

    public static Double parseExifInteger(final Integer value) {
        if (value == null) {
            return null;
        }
        try {
            return (double) value.intValue();
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static Double parseExifFloat(final Float value) {
        if (value == null) {
            return null;
        }
        try {
            return (double) value;
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Divides width and height by factor about the centre: 100x100 with 2.0 gives a centred 50x50
     * at offset 25. Odd remainders leave the box one pixel toward top-left.
     */
    public static Rect scaleRectAroundCenter(final Rect rect, final Double factor) {
        // A factor below 1 enlarges the box instead: width 100 with factor 0.5 becomes 200, so
        // offsetX is -50 and the box extends past the original edges.
        final int newWidth = (int)(rect.width() / factor);
        final int newHeight = (int)(rect.height() / factor);
        final int offsetX = (rect.width() - newWidth) / 2;
        final int offsetY = (rect.height() - newHeight) / 2;
        return new Rect(rect.left + offsetX, rect.top + offsetY, rect.left + offsetX + newWidth, rect.top + offsetY + newHeight);
    }

    // Maps a relative [0,1] rectangle onto the [-1000,1000] metering coordinate space.
    public static Rect toMeteringRect(final RectF croppedFaceBoundsInRelationToFullFrame) {
        // Each edge is shifted by 0.5, scaled by 2000 and then clamped, so left 0.25 gives -500,
        // while left -0.1 would give -1200 and is clamped to -1000.
        return new Rect(Math.max(-1000, (int)((croppedFaceBoundsInRelationToFullFrame.left - 0.5) * 2000.0)), Math.max(-1000, (int)((croppedFaceBoundsInRelationToFullFrame.top - 0.5) * 2000.0)), Math.min(1000, (int)((croppedFaceBoundsInRelationToFullFrame.right - 0.5) * 2000.0)), Math.min(1000, (int)((croppedFaceBoundsInRelationToFullFrame.bottom - 0.5) * 2000.0)));
    }
}
