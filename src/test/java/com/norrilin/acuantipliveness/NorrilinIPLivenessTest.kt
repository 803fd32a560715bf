/*
 * Drives the facial liveness flow end to end under Robolectric: setup() asks for a token and user
 * id, capture() streams the frame put in StandInCamera.frame under that setup, and result()
 * fetches the liveness verdict for a token and user id. Each helper turns a listener API into a
 * CompletableFuture that either the success value or the NorrilinError completes, then blocks in
 * await. Callers cast the answer to the type the case expects, so a wrong outcome fails as a
 * ClassCastException. The events list is the only state the helpers share; capture() empties it
 * first, so it holds only the latest capture's callbacks.
 */
package com.norrilin.acuantipliveness

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.iproov.sdk.StandInCamera
import com.norrilin.FaceTestSupport.await
import com.norrilin.FaceTestSupport.face
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureListener
import com.norrilin.acuantipliveness.facialcapture.service.FacialSetupListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class NorrilinIPLivenessTest {
    /**
     * The current capture's listener calls, one string each in arrival order; the tests compare
     * the whole list, so an extra or reordered callback fails them.
     */
    private val events = mutableListOf<String>()

    /**
     * Runs before each test; the test stops here unless initialize returns null for the
     * Robolectric application.
     */
    @Before
    fun initialize() = assertNull(NorrilinTestSupport.initialize(RuntimeEnvironment.getApplication()))

    @After
    fun noCamera() {
        // Reset after each test so that a frame set in one test never reaches the next; each test
        // sets it again before capturing.
        StandInCamera.frame = null
    }

    private fun setup(): Any {
        val answer = CompletableFuture<Any>()
        NorrilinIPLiveness.getFacialSetup(object : FacialSetupListener {
            override fun onDataReceived(setup: FacialSetupResult) { answer.complete(setup) }
            override fun onError(error: NorrilinError) { answer.complete(error) }
        })
        return await(answer)
    }

    private fun capture(setup: FacialSetupResult): Any {
        val answer = CompletableFuture<Any>()
        events.clear()
        NorrilinIPLiveness.runFacialCapture(RuntimeEnvironment.getApplication(), setup, object : IPLivenessListener {
            override fun onConnecting() { events += "connecting" }
            override fun onConnected() { events += "connected" }
            override fun onProgress(status: String, progress: Int) { events += "$status $progress" }
            override fun onSuccess(userId: String, token: String, frame: Bitmap?) {
                // Recorded before complete, so the list is already final when await returns on the
                // test thread.
                events += "success $userId $token"
                answer.complete(frame)
            }
            // also adds the event before the error reaches complete, for the same reason; onCancel
            // records nothing.
            override fun onFail(error: NorrilinError) { answer.complete(error.also { events += "fail" }) }
            override fun onError(error: NorrilinError) { answer.complete(error.also { events += "error" }) }
            override fun onCancel() { answer.complete("cancel") }
        })
        return await(answer)
    }

    private fun result(token: String, userId: String): Any {
        val answer = CompletableFuture<Any>()
        NorrilinIPLiveness.getFacialLiveness(token, userId, object : FacialCaptureListener {
            override fun onDataReceived(facial: FacialCaptureResult) { answer.complete(facial) }
            override fun onError(error: NorrilinError) { answer.complete(error) }
        })
        return await(answer)
    }

    @Test
    fun setupCaptureAndResultRunInOrder() {
        val setup = setup() as FacialSetupResult
        StandInCamera.frame = face(5)

        assertTrue(capture(setup) is Bitmap)
        // The success callback must carry the same userId and token that the setup returned.
        assertEquals(listOf("connecting", "connected", "Streaming 50", "Processing 100", "success ${setup.userId} ${setup.token}"), events)

        val result = result(setup.token, setup.userId) as FacialCaptureResult
        assertTrue(result.isPassed)
        // The result carries its frame as Base64 text; decoded, it must be an image 320 pixels
        // wide.
        val frame = Base64.decode(result.frame, Base64.DEFAULT)
        assertEquals(320, BitmapFactory.decodeByteArray(frame, 0, frame.size).width)

        // Another user's id does not get this capture.
        assertEquals(-1001, (result(setup.token, "someone-else") as NorrilinError).errorCode)
    }

    @Test
    fun failedCapturesAndSetupsGiveTheirCodes() {
        // A frame too dark to see a face fails; the result then says not live.
        val setup = setup() as FacialSetupResult
        StandInCamera.frame = face(5, light = 0.1)
        val failed = capture(setup) as NorrilinError
        assertEquals(-1001, failed.errorCode)
        assertEquals("Face too dark: lighting_face_too_dark", failed.additionalDetails)
        // The failed capture still leaves a result under the token, marked not passed.
        assertFalse((result(setup.token, setup.userId) as FacialCaptureResult).isPassed)

        // A token the service never issued: the stream is refused, and there is no result.
        StandInCamera.frame = face(5)
        // Same user id and endpoint as the real setup, so only the token differs.
        val forged = FacialSetupResult("forged", setup.userId, setup.apiEndpoint)
        assertEquals(-1001, (capture(forged) as NorrilinError).errorCode)
        // The refusal comes after connecting and the first progress step, and it arrives through
        // onError rather than onFail.
        assertEquals(listOf("connecting", "connected", "Streaming 50", "error"), events)
        assertEquals(-1001, (result("forged", setup.userId) as NorrilinError).errorCode)

        // A setup answer without a token gives -1003.
        Credential.get().endpoints.setIpEndpoint(NorrilinTestSupport.answering { 200 to """{"UserId":"u","ApiEndpoint":"http://x"}""" })
        // This step comes last because the endpoint change outlives this call; every earlier
        // setup() in this test reached the original endpoint.
        assertEquals(-1003, (setup() as NorrilinError).errorCode)
    }
}
