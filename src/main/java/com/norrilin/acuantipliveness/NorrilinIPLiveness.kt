package com.norrilin.acuantipliveness

import android.content.Context

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureListener
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureWS
import com.norrilin.acuantipliveness.facialcapture.service.FacialSetupListener
import com.norrilin.acuantipliveness.facialcapture.service.FacialSetupService
import com.iproov.sdk.IProov
import com.iproov.sdk.core.exception.IProovException

import kotlin.jvm.JvmStatic

object NorrilinIPLiveness
{
    /**
     * Provides the setup needed to complete a liveness test.
     *
     * Request will be made to the configured IP endpoint.
     *
     * @param listener to return response to.
     */
    @JvmStatic
    fun getFacialSetup(listener: FacialSetupListener): NorrilinAsync
    {
        // execute() starts the request before returning; the setup result or error arrives on the
        // listener, not through the returned object.
        val service = FacialSetupService(listener)
        service.execute()
        return service
    }

    /**
     * Requests the result of the liveness test.
     *
     * Request will be made to the configured IP endpoint.
     *
     * @param token token from [getFacialSetup]
     * @param userId userId from [getFacialSetup]
     * @param listener to return response to.
     */
    @JvmStatic
    fun getFacialLiveness(token: String, userId: String, listener: FacialCaptureListener): NorrilinAsync
    {
        val service = FacialCaptureWS(token, userId, listener)
        service.execute()
        return service
    }

    // Listener currently registered with IProov, replaced on each capture
    private var ipListener: IProov.Listener? = null

    /**
     * Start facial capture
     * @param context Caller activity.
     * @param setup FacialSetupResult Result from FacialSetupService.
     * @param listener IPLivenessListener
     */
    @JvmStatic
    fun runFacialCapture(context: Context, setup: FacialSetupResult, listener: IPLivenessListener){
        val options = IProov.Options().apply {
            ui.filter = IProov.Filter.CLASSIC
            ui.title = ""
            ui.enableScreenshots = setup.allowScreenshots
        }
        // Unregister the previous capture's listener so events from this session do not also reach
        // an earlier caller.
        ipListener?.let { IProov.unregisterListener(it) }
        ipListener = object: IProov.Listener {
            override fun onConnecting() { listener.onConnecting() }
            override fun onConnected() { listener.onConnected() }
            // IProov reports progress as a fraction, which is scaled and truncated to a
            // percentage, e.g. 0.427 becomes 42. The message goes first.
            override fun onProcessing(progress: Double, message: String) {listener.onProgress(message, (progress*100).toInt())}
            override fun onSuccess(result: IProov.SuccessResult) {
                listener.onSuccess(setup.userId, setup.token, result.frame)
            }
            override fun onFailure(result: IProov.FailureResult) {
                // The reason and feedback detail is attached only when both are present. Otherwise
                // a generic error with the same code -1001 is sent.
                listener.onFail(if (result.reason  != null && result.feedbackCode  != null)
                    NorrilinError(-1001, "Failed to capture during IProov", "${result.reason}: ${result.feedbackCode}")
                else NorrilinError(-1001, "Failed to capture during IProov") )
            }
            override fun onError(e: IProovException) {
                listener.onError(NorrilinError(-1001, "Failed to capture during IProov", e.localizedMessage))
            }
            override fun onCancelled() {listener.onCancel()}
        }
        // Registered before launch so no event from the launched session is missed.
        IProov.registerListener(ipListener!!)

        // A launch failure is reported through onError with code -1001 instead of being thrown to
        // the caller.
        try {
            IProov.launch(context, setup.apiEndpoint, setup.token, options)
        } catch (e: IProovException) {
            listener.onError(NorrilinError(-1001, "Failed to capture during IProov", e.localizedMessage))
        }
    }
}
