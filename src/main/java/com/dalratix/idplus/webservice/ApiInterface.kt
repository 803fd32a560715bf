/*
 * Retrofit turns each declared method into a multipart POST; nothing is sent until the returned
 * Call is executed or enqueued. The license and passport endpoints each have overloads that differ
 * only in how many image parts go out, and every image slot comes in a pair, such as front and
 * front2. The image parameters are MultipartBody.Part values that carry their own part names,
 * which is why their @Part annotations give none, while type is a RequestBody named by its
 * annotation. A null apiKey makes Retrofit leave out the Authorization header.
 */
package com.dalratix.idplus.webservice

import com.dalratix.idplus.model.UploadResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The upload service. Each call sends the public key (with its prefix) as Authorization, and the
 * document images as named multipart parts (documentFront, documentBack, selfPortrait); the answer
 * is the upload's referenceId and uuid. A null part is left out.
 */
interface ApiInterface {
    @Multipart
    @POST("upload/v1/license")
    fun getLicenseUploadResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Part("type") type: RequestBody,
        @Part front: MultipartBody.Part,
        @Part front2: MultipartBody.Part
    ): Call<UploadResult>

    /**
     * Both back slots are nullable, so a one-sided card can use this overload.
     */
    @Multipart
    @POST("upload/v1/license")
    fun getLicenseUploadResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Part("type") type: RequestBody,
        @Part front: MultipartBody.Part,
        @Part second: MultipartBody.Part?,
        @Part front2: MultipartBody.Part,
        @Part second2: MultipartBody.Part?
    ): Call<UploadResult>

    /**
     * Only the back slots may be null; the selfie slots are required.
     */
    @Multipart
    @POST("upload/v1/license")
    fun getLicenseUploadResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Part("type") type: RequestBody,
        @Part front: MultipartBody.Part,
        @Part back: MultipartBody.Part?,
        @Part selfie: MultipartBody.Part,
        @Part front2: MultipartBody.Part,
        @Part back2: MultipartBody.Part?,
        @Part selfie2: MultipartBody.Part
    ): Call<UploadResult>

    @Multipart
    @POST("upload/v1/passport")
    fun getPassportUploadResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Part("type") type: RequestBody,
        @Part front: MultipartBody.Part,
        @Part front2: MultipartBody.Part
    ): Call<UploadResult>

    @Multipart
    @POST("upload/v1/passport")
    fun getPassportUploadResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Part("type") type: RequestBody,
        @Part front: MultipartBody.Part,
        @Part selfie: MultipartBody.Part,
        @Part front2: MultipartBody.Part,
        @Part selfie2: MultipartBody.Part
    ): Call<UploadResult>

    /**
     * Retrofit URL-encodes the uuid into the path. Unlike in the other calls, the document type
     * travels as a part that names itself.
     */
    @Multipart
    @POST("upload/v1/{uuid}/selfie")
    fun getUploadSelfieResponse(
        @Header("Authorization") apiKey: String?,
        @Header("User-Agent") userAgent: String,
        @Path("uuid") uuid: String,
        @Part selfie: MultipartBody.Part,
        @Part documentType: MultipartBody.Part
    ): Call<UploadResult>
}
