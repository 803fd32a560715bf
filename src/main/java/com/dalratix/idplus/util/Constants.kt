package com.dalratix.idplus.util

/**
 * Names the SDK shares: document types and sides, capture intensities, upload values, and the
 * event names and values it tracks.
 */
object Constants {
    // documents and sides
    const val PASSPORT = "passport"
    const val SELFIE = "selfie"
    const val LIC_FRONT = "license_front"
    const val LIC_BACK = "license_back"

    // capture_intensity values
    const val LOW = "low"
    const val HIGH = "high"

    // upload
    const val USER_AGENT = "DalratixIDPlusSDK/11.5.4 (Android)"
    const val DOCUMENTTYPE_LICENSE = "license"
    const val DOCUMENTTYPE_PASSPORT = "passport"
    const val UPLOAD_CALLBACK_NULL = "Upload callback must not be null"
    const val FRONT_CALLBACK_NULL = "Front image must not be null"
    const val DOCUMENT_UPLOAD_FAILURE = "Document upload failed"
    const val DOCUMENT_UPLOAD_FAILURE_NO_INTERNET = "Document upload failed: no internet connection"
    const val DOCUMENT_UPLOAD_FAILED_BY_DALRATIX_PUBLIC_KEY = "Document upload failed: missing dalratixPublicKey"

    // upload events
    const val LICENSE_UPLOAD = "License Upload"
    const val LICENSE_UPLOAD_SELFIE = "License Upload With Selfie"
    const val LICENSE_UPLOAD_NET_FAILURE = "License Upload No Network"
    const val PASSPORT_UPLOAD = "Passport Upload"
    const val PASSPORT_UPLOAD_SELFIE = "Passport Upload With Selfie"
    const val PASSPORT_UPLOAD_NET_FAILURE = "Passport Upload No Network"
    const val PASSPORT_UPLOAD_FAILURE = "Passport Upload Failure"
    const val SELFIE_UPLOAD = "Selfie Upload"
    const val SELFIE_UPLOAD_FAILURE = "Selfie Upload Failure"
    const val DOCUMENT_UPLOAD_INIT = "Document Upload Init"
    const val DOCUMENT_UPLOAD_SUCCESS = "Document Upload Success"
    const val DOCUMENT_UPLOAD_FAILED = "Document Upload Failed"
    const val DOCUMENT_UPLOAD_ERROR = "Document Upload Error"

    // scan events
    const val PASSPORT_SCAN_MANUAL = "Passport Scan Manual"
    const val PASSPORT_SCAN_CANCEL_BY_USER = "Passport Scan Cancelled By User"
    const val PASSPORT_REJECTED = "Passport Rejected"
    const val MRZ_DATA_READ = "MRZ Data Read"
    const val MRZ_DATA_ERROR = "MRZ Data Error"
    const val LICENSE_FRONTSCAN_INIT = "License Front Scan Init"
    const val LICENSE_FRONTSCAN_SUCCESS = "License Front Scan Success"
    const val LICENSE_FRONTSCAN_CANCEL = "License Front Scan Cancel"
    const val LICENSE_FRONT_SCAN_CAPTURED = "License Front Scan Captured"
    const val LICENSE_BACKSCAN_INIT = "License Back Scan Init"
    const val LICENSE_BACKSCAN_SUCCESS = "License Back Scan Success"
    const val LICENSE_BACKSCAN_CANCEL = "License Back Scan Cancel"
    const val LICENSE_BACK_SCAN_CAPTURED = "License Back Scan Captured"
    const val BARCODE_DATA_READ = "Barcode Data Read"
    const val BARCODE_DATA_EMPTY = "Barcode Data Empty"
    const val BARCODE_DATA_FAILED = "Barcode Data Failed"
    const val SELFIE_SCAN_INIT = "Selfie Scan Init"
    const val SELFIE_SCAN_CAPTURED = "Selfie Scan Captured"
    const val SELFIE_DATA_INIT = "Selfie Data Init"
    const val SELFIE_DATA_SUCCESS = "Selfie Data Success"
    const val SELFIE_DATA_CANCELED = "Selfie Data Canceled"

    // image info events: the event, each step's name, the status
    const val IMAGE_INFO = "Image Info"
    const val RAW_RESOLUTION = "raw_resolution"
    const val RECT_RESOLUTION = "rect_resolution"
    const val OCV_SUPPORT_RES = "ocv_support_resolution"
    const val OCV_NOT_SUPPORT_RES = "ocv_not_support_resolution"
    const val EDGE_NOT_DETECTED_RESOLUTION = "edge_not_detected_resolution"
    const val SELFIE_RESOLUTION = "selfie_resolution"
    const val CURRENT_PREVIEW_ERROR = "current preview is null"
    const val STATUS_SUCCESS = "success"
    const val STATUS_FAILURE = "failure"
}
