package com.dalratix.idplus.upload

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * These bytes as a JPEG form-data part named [name].
 */
fun ByteArray.toMultipartBodyData(name: String): MultipartBody.Part =
    MultipartBody.Part.createFormData(name, "$name.jpg", toRequestBody("image/jpeg".toMediaType()))

/**
 * This text as a text/plain body.
 */
fun String.toTextPlainBody(): RequestBody = toRequestBody("text/plain".toMediaType())
