/*
 * Declares queries for focal-length scale, the zoom index closest to a target focal length, and
 * maximum zoom.
 */
package camera;

import com.iproov.sdk.cameray.CameraApi;

import java.util.List;

public interface CameraMetrics 
{
    public double getFocalScale(final CameraApi api, final Float focalLength);
    public int findClosestIndex(final CameraApi api, final Float targetFocalLength, final List<Integer> zooms);
    public Double getMaxZoom();
}
