package com.dalratix.idplus.scanner.license

import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.dalratix.idplus.model.PictureResultWrapper
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog

class PictureCaptureListener(private val activity: LicenseBackScannerActivity) :
    CameraListener() {
    /**
     * Picture is taken via manual or auto capture and passed to the presenter for processing
     *
     * @param result which is image taken via any of the two methods
     */
    override fun onPictureTaken(result: PictureResult) {
        Dlog.d(TAG, "IMAGE INFO rawImage width:${result.size.width} height:${result.size.height}")
        // The list is cleared for each new picture, so RAW_RESOLUTION becomes its first entry and
        // the stage entries added later belong to this capture only.
        activity.clearEventImageInfoList()
        activity.addEventImageInfo(
            ImageInfo(
                Constants.RAW_RESOLUTION,
                ImageRes(result.size.width, result.size.height)
            )
        )

        // The flag tells the presenter whether crop data from an earlier frame exists.
        activity.presenter.onPictureTaken(
            PictureResultWrapper(result),
            activity.lastCropData != null
        )
    }

    companion object {
        private const val TAG = "SDLT_LICENSE_BACK"
    }
}
