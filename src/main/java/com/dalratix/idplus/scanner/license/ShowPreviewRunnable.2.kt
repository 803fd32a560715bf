package com.dalratix.idplus.scanner.license

/**
 * Shows the owner activity's preview when run, for example when posted to a handler.
 */
class ShowPreviewRunnable(val owner: PictureTakenLambda) : Runnable {
    override fun run() {
        owner.activity.showPreview()
    }
}
