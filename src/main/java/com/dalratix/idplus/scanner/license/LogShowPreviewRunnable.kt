package com.dalratix.idplus.scanner.license

import android.util.Log
import com.dalratix.idplus.model.edge.CropData
import org.opencv.core.Mat

/**
 * Same as ShowCropPreviewRunnable, but logs before showing the preview.
 */
internal class LogShowPreviewRunnable(val owner: LicenseScannerPictureListener, data: CropData, val mat: Mat) : Runnable{
    override fun run() {
        Log.d("SDLT_LICENSE", "Going to show preview now")
        owner.activity.showPreview()
    }
}
