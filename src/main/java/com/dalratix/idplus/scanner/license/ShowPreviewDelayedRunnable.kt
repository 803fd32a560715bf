package com.dalratix.idplus.scanner.license

import com.dalratix.idplus.model.edge.CropData

/**
 * Shows the preview when run. The CropData argument is not stored.
 */
class ShowPreviewDelayedRunnable(val owner: PictureTakenLambda, data: CropData) : Runnable {
    override fun run() {
        owner.activity.showPreview()
    }
}
