package com.dalratix.idplus.model.edge

/**
 * One processing step's image size (or the error that left none), for the capture events.
 */
data class ImageInfo(val name: String, val resolution: ImageRes? = null, val error: String? = null)
