/*
 * Builds multipart requests that upload license, passport or selfie images through a Retrofit
 * ApiInterface and reports each outcome to an Interfaces.UploadCallback, logging tracker events
 * along the way. The constructor prefixes the API key with the API_Key_Prefix resource and stores
 * it in SDKAppData. Each upload method first stores its callback in the uploadCallback field,
 * checks its inputs, builds the parts and hands the Call to enqueueUpload. enqueueUpload checks
 * the key, enqueues the request asynchronously and maps failures, 401 responses, error bodies and
 * successes to callback methods. Since uploadCallback is one shared field, a later upload replaces
 * it for reportError, but a request already enqueued keeps the callback it captured.
 */
package com.dalratix.idplus.upload

import android.content.Context
import android.util.Log
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentUploadError
import com.dalratix.idplus.interfaces.Interfaces
import com.dalratix.idplus.model.UploadResult
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.isNetworkAvailable
import com.dalratix.idplus.util.verifyDalratixPublicKey
import com.dalratix.idplus.webservice.ApiClient
import com.dalratix.idplus.webservice.ApiInterface
import java.io.IOException
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * apiKey is rewritten in init to the prefixed header value sent with every request; uploadUrl is
 * the base URL given to getRetrofit on each upload.
 */
class ImageUploader(var context: Context, private var apiKey: String? = null, private var uploadUrl: String = "https://upload.example/") {
    private val tracker: MixpanelTrackAPI = MixpanelTrackAPI()

    init {
        // A blank or missing key falls back to the dalratixPublicKey resource. If that resource is
        // empty too, apiKey stays as given and is still stored.
        if (apiKey == null || apiKey?.trim() == "") {
            if (context.getString(R.string.dalratixPublicKey) != "") {
                // With a prefix resource of P and a key resource of K, apiKey becomes "P K"; the
                // separating space is always inserted.
                apiKey = context.getString(R.string.API_Key_Prefix) + " " + context.getString(R.string.dalratixPublicKey)
            }
            SDKAppData.setDalratixPublicKey(apiKey)
        }
        else {
            // A caller key is prefixed as given, without trimming, so " abc" yields the prefix, a
            // space, then " abc"; the trim above only decides whether the key counts as blank.
            apiKey = context.getString(R.string.API_Key_Prefix) + " " + apiKey
            SDKAppData.setDalratixPublicKey(apiKey)
        }
    }

    /**
     * Null until the first upload call; reportError and enqueueUpload read it, so every upload
     * method assigns it before reporting anything.
     */
    private var uploadCallback: Interfaces.UploadCallback? = null

    /**
     * Tracks the event even when no callback is set, then passes the same event string and cause
     * to onDocumentUploadError.
     */
    private fun reportError(eventType: String, ex: Throwable) {
        tracker.trackEvents(context, eventType)
        uploadCallback?.onDocumentUploadError(DocumentUploadError(eventType, ex))
    }

    /**
     * Only stores the apiKey already set by init again; the context argument is not used.
     */
    @Deprecated(message = "No need to call this for initialization")
    fun imageUploader(context: Context) {
        SDKAppData.setDalratixPublicKey(apiKey)
    }

    /**
     * front is required once the network is available, while back and selfie are optional and
     * together pick one of four request shapes.
     */
    fun uploadLicense(
        uploadCallback: Interfaces.UploadCallback?,
        front: ByteArray?,
        back: ByteArray?,
        selfie: ByteArray? = null
    ) {
        // A null callback throws before any tracking or network check happens.
        if (uploadCallback == null) {
            throw IllegalStateException(Constants.UPLOAD_CALLBACK_NULL)
        }
        this.uploadCallback = uploadCallback
        // When offline, the method reports LICENSE_UPLOAD_NET_FAILURE with an empty Throwable and
        // returns without checking front, so a null front does not throw here.
        if (!isNetworkAvailable(context)) {
            reportError(Constants.LICENSE_UPLOAD_NET_FAILURE, Throwable())
        } else {
            if (front == null) {
                throw IllegalStateException(Constants.FRONT_CALLBACK_NULL)
            }
            // The tracked event records whether a selfie was included: LICENSE_UPLOAD_SELFIE if
            // present, LICENSE_UPLOAD otherwise.
            var event = Constants.LICENSE_UPLOAD
            if (selfie != null) {
                event = Constants.LICENSE_UPLOAD_SELFIE
            }
            tracker.trackEvents(context, event)
            // A new Retrofit client is built for each upload from uploadUrl.
            val apiService = ApiClient().getRetrofit(uploadUrl).create(
                ApiInterface::class.java
            )
            val frontUpload = front.toMultipartBodyData("documentFront")
            var backUpload: MultipartBody.Part? = null
            if (back != null) backUpload = back.toMultipartBodyData("documentBack")
            // The document type is sent as a text/plain body rather than as a named part.
            val type = Constants.DOCUMENTTYPE_LICENSE.toTextPlainBody()

            // The branches choose the service overload by which images exist; for example, front
            // and back with no selfie take the branch that passes the front and back parts.
            var uploadResponse: Call<UploadResult>?
            if (selfie != null) {
                val selfieUpload = selfie.toMultipartBodyData("selfPortrait")
                if (back != null) {
                    uploadResponse = apiService.getLicenseUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, backUpload, selfieUpload, frontUpload, backUpload, selfieUpload
                    )
                } else {
                    uploadResponse = apiService.getLicenseUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, selfieUpload, frontUpload, selfieUpload
                    )
                }
            } else {
                if (back != null) {
                    uploadResponse = apiService.getLicenseUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, backUpload, frontUpload, backUpload
                    )
                } else {
                    uploadResponse = apiService.getLicenseUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, frontUpload
                    )
                }
            }
            if (uploadResponse != null) {
                enqueueUpload(uploadResponse)
            }
        }
    }

    /**
     * Shared by all three upload methods: checks the key, then enqueues the call, so the result
     * arrives later on the Retrofit callback, not as a return value.
     */
    private fun enqueueUpload(uploadResponse: Call<UploadResult>) {
        // Copied into a local so the callback below reports to the caller of this upload even if
        // another upload replaces the field meanwhile.
        val uploadCallback = uploadCallback
        try {
            tracker.trackEvents(context, Constants.DOCUMENT_UPLOAD_INIT)
            // A non-null result from verifyDalratixPublicKey stops the upload before any request is
            // sent, and only onDalratixPublicKeyError fires. The Call is never enqueued.
            if (verifyDalratixPublicKey(apiKey) != null) {
                uploadCallback?.onDalratixPublicKeyError(
                    DocumentUploadError(
                        Constants.DOCUMENT_UPLOAD_FAILED_BY_DALRATIX_PUBLIC_KEY
                    )
                )
                return
            }

                // The checks above passed, so the request is sent from this point on.
                Log.d("SDLT_IMG_UP", "enqueuing upload request")
                // The anonymous callback keeps the uploadCallback this upload call set, so each
                // caller hears of its own upload.
                uploadResponse.enqueue(object : Callback<UploadResult> {
                    override fun onFailure(call: Call<UploadResult>, t: Throwable) {
                        Log.e("SDLT_IMG_UP", "onFailure: " + Log.getStackTraceString(t))
                        tracker.trackEvents(context, Constants.DOCUMENT_UPLOAD_FAILED)
                        val error =
                            if (t is IOException) {
                                DocumentUploadError(Constants.DOCUMENT_UPLOAD_FAILURE_NO_INTERNET, t)
                            } else {
                                DocumentUploadError(Constants.DOCUMENT_UPLOAD_FAILURE, t)
                            }
                        uploadCallback?.onDocumentUploadError(error)
                    }

                    override fun onResponse(
                        call: Call<UploadResult>,
                        response: Response<UploadResult>
                    ) {
                        try {
                            // A 2xx response with an empty body is handled like an error, so
                            // documentUploadFinished only ever receives a parsed body.
                            if (!response.isSuccessful || response.body() == null) {
                                var message = ""
                                // A 401 is reported through onDalratixPublicKeyError with
                                // "UNAUTHORIZED", not through onDocumentUploadError.
                                if (response.code() == 401) {
                                    message = "UNAUTHORIZED"
                                    uploadCallback?.onDalratixPublicKeyError(DocumentUploadError(message))
                                } else {
                                    if (response.errorBody() != null) {
                                        try {
                                            // The error body is read once as a string; for
                                            // {"data":{"parameters":["a","b"]},"msg":"m"} the loop
                                            // builds "a. b. " and the message ends as "a. b. m".
                                            val jsonObj = JSONObject(response.errorBody()!!.string())
                                            val arrayLength = jsonObj.getJSONObject("data")
                                                .getJSONArray("parameters").length()
                                            for (i in 0 until arrayLength) {
                                                message += jsonObj.getJSONObject("data")
                                                    .getJSONArray("parameters").get(i).toString() + ". "
                                            }
                                            message += jsonObj.getString("msg")
                                            uploadCallback?.onDocumentUploadError(DocumentUploadError(message))
                                        } catch (ex: Exception) {
                                            uploadCallback?.onDocumentUploadError(DocumentUploadError(Constants.DOCUMENT_UPLOAD_FAILURE,ex))
                                        }
                                    } else {
                                        //Returned the existing String instead of the Error message
                                        uploadCallback?.onDocumentUploadError(DocumentUploadError(message))
                                    }
                                }
                                // DOCUMENT_UPLOAD_ERROR is tracked for every non-success path,
                                // including the 401 case.
                                tracker.trackEvents(context, Constants.DOCUMENT_UPLOAD_ERROR)

                            } else {
                                val uploadStatus = response.body()
                                // The result is stored in SDKAppDataPublic before the callback
                                // runs, so callback code can read it from there.
                                SDKAppDataPublic.setUploadResult(uploadStatus)
                                uploadCallback?.documentUploadFinished(uploadStatus)
                                tracker.trackEvents(context, Constants.DOCUMENT_UPLOAD_SUCCESS)
                            }
                        } catch (ex: Exception) {
                            // Any exception thrown in the branches above, including one thrown
                            // from the caller's own callback methods, is logged and reported with
                            // the HTTP status message.
                            Log.e(
                                "SDLT_IMG_UP",
                                "ex in onResponse: " + Log.getStackTraceString(ex)
                            )
                            uploadCallback?.onDocumentUploadError(
                                DocumentUploadError(
                                    response.message()
                                )

                            )
                        }
                    }
                })

        } catch (ex: Exception) {
            // Exceptions raised while checking the key or enqueueing are only logged; no callback
            // method is called for them.
            Log.e("SDLT_IMG_UP", "Ex in uploadAPICall: " + Log.getStackTraceString(ex))
        }
    }


    /**
     * Unlike the document uploads, there is no network check and no null check on the callback;
     * SELFIE_UPLOAD is tracked before the inputs are validated.
     */
    fun uploadSelfie(
        uploadCallback: Interfaces.UploadCallback?,
        uuid: String?,
        selfie: ByteArray? = null,
        documentType: String
    ) {

        this.uploadCallback = uploadCallback

        tracker.trackEvents(context, Constants.SELFIE_UPLOAD)
        // A missing uuid or selfie is reported as SELFIE_UPLOAD_FAILURE and nothing is sent.
        if (uuid == null || selfie == null) {

            reportError(Constants.SELFIE_UPLOAD_FAILURE, Throwable())

        } else {

            val apiService = ApiClient().getRetrofit(uploadUrl).create(
                ApiInterface::class.java
            )
            val selfieUpload = selfie.toMultipartBodyData("selfPortrait")
            // documentType is encoded to bytes and sent as a multipart part named documentType.
            val type = documentType.toByteArray().toMultipartBodyData("documentType")

            val uploadResponse = apiService.getUploadSelfieResponse(
                apiKey, Constants.USER_AGENT,
                uuid, selfieUpload, type
            )
            enqueueUpload(uploadResponse)
        }
    }

    /**
     * Follows the license flow with only a front image and an optional selfie, so there are two
     * request shapes instead of four.
     */
    fun uploadPassport(uploadCallback: Interfaces.UploadCallback?, front: ByteArray?, selfie: ByteArray? = null) {
        if (uploadCallback == null) {
            throw IllegalStateException(Constants.UPLOAD_CALLBACK_NULL)
        }
        this.uploadCallback = uploadCallback
        if (!isNetworkAvailable(context)) {
            reportError(Constants.PASSPORT_UPLOAD_NET_FAILURE, Throwable())

        } else {
            if (front == null) {
                throw IllegalStateException(Constants.FRONT_CALLBACK_NULL)
            }
            var event = Constants.PASSPORT_UPLOAD
            if (selfie != null) {
                event = Constants.PASSPORT_UPLOAD_SELFIE
            }

            var uploadResponse: Call<UploadResult>? = null
            // Errors while building the parts or the call are reported as PASSPORT_UPLOAD_FAILURE,
            // and nothing is enqueued.
            try {
                tracker.trackEvents(context, event)
                val frontUpload = front.toMultipartBodyData("documentFront")
                val type = Constants.DOCUMENTTYPE_PASSPORT.toTextPlainBody()
                val apiService = ApiClient().getRetrofit(uploadUrl).create(
                    ApiInterface::class.java
                )
                if (selfie != null) {
                    val selfieUpload = selfie.toMultipartBodyData("selfPortrait")
                    uploadResponse = apiService.getPassportUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, selfieUpload, frontUpload, selfieUpload
                    )
                } else
                    uploadResponse = apiService.getPassportUploadResponse(
                        apiKey, Constants.USER_AGENT,
                        type, frontUpload, frontUpload
                    )
            } catch (ex: Exception) {
                Log.e("SDLT_IMG_UP", "Ex in buildUploadPassport: " + Log.getStackTraceString(ex))

                reportError(Constants.PASSPORT_UPLOAD_FAILURE, ex)
                // Resetting to null keeps the enqueue below from running after a build failure.
                uploadResponse = null
            }
            if (uploadResponse != null) {
                enqueueUpload(uploadResponse)
            }
        }
    }

    companion object {
    }

}
