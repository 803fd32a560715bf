/*
 * A separate object from SDKAppData, with its own scan result. The host reads this one, as
 * NorrilinActivity does, and its state lasts for the process and is shared by every caller.
 */
package com.dalratix.idplus

import com.dalratix.idplus.model.Config
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.model.UploadResult

/**
 * State the host app reads: the configuration from config.json, the last document scan result and
 * the last upload result.
 */
object SDKAppDataPublic {
    var config: Config? = null

    var successfulScanningResult: ScanResult? = null

    private var uploadResult: UploadResult? = null

    fun setUploadResult(result: UploadResult?) {
        uploadResult = result
    }

    fun getUploadResult(): UploadResult? = uploadResult
}
