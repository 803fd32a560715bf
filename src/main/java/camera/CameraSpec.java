/*
 * A read-only view of one camera. Implementations supply every value, and the interface adds no
 * behaviour or defaults.
 */
package camera;

import com.iproov.sdk.cameray.CameraApi;
import com.iproov.sdk.cameray.CameraLensFacing;

/**
 * One camera of the device: its index, id, lens facing and the API it is opened with.
 */
public interface CameraSpec
{
    public CameraLensFacing getLensFacing();
    public String getId();
    public CameraApi getCameraApi();
    public int getIndex();
}
