/*
 * Runnable that decodes the image bytes and runs the activity's detectorID over a frame built from
 * that one bitmap. It passes the first result to processDocument. Both the result handling and the
 * failure toast are posted with runOnUiThread.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.BitmapFactory
import android.widget.Toast
import com.google.android.gms.vision.Frame

internal class DocumentDetectTask(private val activity: LicenseScannerActivity,
                         private val imageBytes: ByteArray): Runnable {

    override fun run() {

        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // If decoding fails, the bitmap is null and the task returns silently, without the toast.
        if(bitmap!=null) {
            val documents = activity.detectorID?.detect(Frame.Builder().setBitmap(bitmap).build())

            // Only the first detection is used. A null detectorID also ends in the toast
            // branch.
            if (documents != null && documents.size() > 0) {
                val document = documents.valueAt(0)
                activity.runOnUiThread {
                    activity.processDocument(document)
                }
            } else
                activity.runOnUiThread {
                    Toast.makeText(activity, "no document recognized", Toast.LENGTH_LONG).show()
                }
        }

    }

}
