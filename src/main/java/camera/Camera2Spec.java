/*
 * Describes a camera reached through the CAMERA2 API by keeping a numeric index alongside a
 * separate string id and the lens facing, and getId returns the stored id unchanged.
 */
package camera;

import com.iproov.sdk.cameray.CameraApi;
import com.iproov.sdk.cameray.CameraLensFacing;

public class Camera2Spec implements CameraSpec
{
    private final int index;
    private final String cameraId;
    private final CameraLensFacing lensFacing;
  
    public Camera2Spec(final int index, final CameraLensFacing nativeLensFacing, final String cameraId) {
        this.index = index;
        this.lensFacing = nativeLensFacing;
        this.cameraId = cameraId;
    }

    @Override
    public CameraLensFacing getLensFacing() {
        return this.lensFacing;
    }

    @Override
    public String getId() {
        return this.cameraId;
    }
    
    @Override
    public CameraApi getCameraApi() {
        return CameraApi.CAMERA2;
    }
    
    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        // The text form shows the string id and facing but leaves out the index.
        return "Camera2Spec{id='" + this.cameraId + '\'' + ", cameraLensFacing=" + this.lensFacing+ '}';
    }
}
