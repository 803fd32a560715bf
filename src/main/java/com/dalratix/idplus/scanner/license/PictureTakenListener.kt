/*
 * Camera listener for the license front scan that records the raw capture size in the activity's
 * image info list and hands the picture to the presenter. It also tells the presenter whether the
 * activity has a detector id.
 */
package com.dalratix.idplus.scanner.license

import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.dalratix.idplus.model.PictureResultWrapper
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog

class PictureTakenListener(val activity: LicenseFrontScannerActivity): CameraListener() {

        override fun onPictureTaken(result: PictureResult) {
                Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO rawImage width:${result.size.width} height:${result.size.height}")
                // Clearing before adding means entries from an earlier capture are not kept
                // alongside this one.
                activity.clearEventImageInfoList()
                activity.addEventImageInfo(ImageInfo(Constants.RAW_RESOLUTION, ImageRes(result.size.width,result.size.height)))
                activity.presenter.onPictureTaken(PictureResultWrapper(result), (activity.detectorID != null))
        }

}
