/*
 * Holds the liveness verdict and the image string returned by the server.
 */
package com.norrilin.acuantipliveness.facialcapture.model

data class FacialCaptureResult(val isPassed: Boolean, val frame: String)
