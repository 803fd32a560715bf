package com.dalratix.idplus.util

import android.content.Context
import com.dalratix.idplus.model.edge.ImageInfo

/**
 * STAND-IN for the analytics client: no analytics service is called; each event goes to the log
 * (Dlog) with its properties.
 */
class MixpanelTrackAPI {

    fun trackEvents(context: Context, event: String) {
        log(event, emptyMap())
    }

    fun trackEvents(context: Context, dalratixKey: String, event: String) {
        log(event, mapOf("keyed" to dalratixKey.isNotBlank()))
    }

    fun trackEventWithImageInfo(
        context: Context,
        event: String,
        scanner: String,
        autoCapture: Boolean,
        imageInfo: List<ImageInfo>,
        status: String
    ) {
        log(event, mapOf("scanner" to scanner, "autoCapture" to autoCapture, "images" to imageInfo, "status" to status))
    }

    fun trackEventWithAttrs(context: Context, event: String, vararg attrs: Pair<String, Any?>) {
        log(event, attrs.toMap())
    }

    private fun log(event: String, properties: Map<String, Any?>) {
        Dlog.d(TAG, "$event $properties")
    }

    companion object {
        private const val TAG = "SDLT_TRACK"
    }
}
