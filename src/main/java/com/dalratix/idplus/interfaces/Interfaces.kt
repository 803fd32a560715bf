/*
 * A namespace only: Interfaces has no members of its own, so callers refer to
 * Interfaces.UploadCallback. Its three methods split success, a general upload error and a public
 * key error.
 */
package com.dalratix.idplus.interfaces

import com.dalratix.idplus.error.DocumentUploadError
import com.dalratix.idplus.model.UploadResult

/**
 * Callbacks the host app implements.
 */
class Interfaces {
    /**
     * Answers of ImageUploader: the server's ids, or an error. A missing or refused public key
     * goes to onDalratixPublicKeyError.
     */
    interface UploadCallback {
        fun documentUploadFinished(result: UploadResult?)

        fun onDocumentUploadError(error: DocumentUploadError)

        fun onDalratixPublicKeyError(error: DocumentUploadError)
    }
}
