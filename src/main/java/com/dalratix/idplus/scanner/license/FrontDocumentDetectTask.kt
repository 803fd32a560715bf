/*
 * Decodes the captured bytes into a bitmap and runs the front activity's detectorID over it. The
 * first detected document is sent to processDocument on the UI thread. An empty or absent result,
 * including one from a null detectorID, shows a toast instead.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.BitmapFactory
import android.widget.Toast
import com.google.android.gms.vision.Frame

class FrontDocumentDetectTask(private val activity: LicenseFrontScannerActivity,
                              private val imageBytes: ByteArray): Runnable {

    override fun run() {

        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // A null bitmap from undecodable bytes ends the task with nothing reported.
        if(bitmap!=null) {
            val documents = activity.detectorID?.detect(Frame.Builder().setBitmap(bitmap).build())

            if (documents != null && documents.size() > 0) {
                val document = documents.valueAt(0)
                activity.runOnUiThread {
                    activity.processDocument(document)
                }
            } else {
                Toast.makeText(activity, "no document recognized", Toast.LENGTH_LONG).show()
            }
        }

    }

}
