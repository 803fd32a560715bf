/*
 * Describes a camera reached through the CAMERA1 API by holding its numeric index and lens facing,
 * and derives its string id from that index.
 */
package camera;

import com.iproov.sdk.cameray.CameraApi;
import com.iproov.sdk.cameray.CameraLensFacing;

public class Camera1Spec implements CameraSpec
{
    private final int index;
    private final CameraLensFacing lensFacing;

    public Camera1Spec(final int index, final CameraLensFacing nativeLensFacing) {
        this.index = index;
        this.lensFacing = nativeLensFacing;
    }

    @Override
    public CameraLensFacing getLensFacing() {
        return this.lensFacing;
    }

    @Override
    public String getId() {
        // The id is the index written as decimal text, so index 1 yields "1".
        return "" + this.getIndex();
    }
    
    @Override
    public CameraApi getCameraApi() {
        return CameraApi.CAMERA1;
    }
    
    @Override
    public int getIndex() {
        return this.index;
    }
    
    @Override
    public String toString() {
        return "Camera1Spec{index=" + this.index + ", cameraLensFacing=" + this.lensFacing + '}';
    }
}
