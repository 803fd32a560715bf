/*
 * Checks NorrilinFaceMatch and NorrilinPassiveLiveness end to end against the endpoints
 * NorrilinTestSupport configures. match and liveness turn the two listener callbacks into one
 * CompletableFuture that holds either the result or the NorrilinError, and they wait on it with
 * FaceTestSupport.await. Each test casts the value to the type it expects, so an unexpected
 * outcome fails with ClassCastException. initialize runs before each test, and again inside
 * errorsReachTheListener, to undo the endpoint and credential changes before the next case.
 */
package com.norrilin.acuantfacematchsdk

import android.graphics.Bitmap
import com.norrilin.FaceTestSupport.await
import com.norrilin.FaceTestSupport.face
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantfacematchsdk.model.FacialMatchData
import com.norrilin.acuantfacematchsdk.model.FacialMatchResult
import com.norrilin.acuantfacematchsdk.service.FacialMatchListener
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.LivenessAssessment
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class FaceMatchAndPassiveLivenessTest {
    @Before
    fun initialize() = assertNull(NorrilinTestSupport.initialize(RuntimeEnvironment.getApplication()))

    /**
     * Completes with whichever callback fires first; CompletableFuture ignores any later
     * completion.
     */
    private fun match(one: Bitmap, two: Bitmap): Any {
        val answer = CompletableFuture<Any>()
        NorrilinFaceMatch.processFacialMatch(FacialMatchData(one, two), object : FacialMatchListener {
            override fun facialMatchFinished(result: FacialMatchResult) { answer.complete(result) }
            override fun onError(error: NorrilinError) { answer.complete(error) }
        })
        return await(answer)
    }

    private fun liveness(face: Bitmap): Any {
        val answer = CompletableFuture<Any>()
        NorrilinPassiveLiveness.processFaceLiveness(PassiveLivenessData(face), object : PassiveLivenessListener {
            override fun passiveLivenessFinished(result: PassiveLivenessResult) { answer.complete(result) }
            override fun onError(error: NorrilinError) { answer.complete(error) }
        })
        return await(answer)
    }

    @Test
    fun faceMatchScoresTwoShotsOfOneFaceHighAndDifferentFacesLow() {
        // Same face number with a different noise seed must still score at least 90 and count as a
        // match.
        val same = match(face(1), face(1, noiseSeed = 99)) as FacialMatchResult
        assertTrue("score ${same.score}", same.score >= 90)
        assertEquals(true, same.isMatch)
        assertNotNull(same.transactionId)

        // Distinct face numbers must score under 50 and not match.
        val different = match(face(1), face(2)) as FacialMatchResult
        assertTrue("score ${different.score}", different.score < 50)
        assertEquals(false, different.isMatch)
    }

    @Test
    fun passiveLivenessAssessesTheImageSent() {
        val sharp = liveness(face(3)) as PassiveLivenessResult
        assertEquals(LivenessAssessment.Live, sharp.livenessAssessment)
        assertNotNull(sharp.transactionId)

        // With no noise and a blur of 3, the image is judged NotLive and scores below the sharp
        // one.
        val blurred = liveness(face(3, noise = 0.0, blur = 3)) as PassiveLivenessResult
        assertEquals(LivenessAssessment.NotLive, blurred.livenessAssessment)
        assertTrue("${blurred.score} vs ${sharp.score}", blurred.score < sharp.score)

        // Light 0.1 must give PoorQuality rather than a live or not-live verdict.
        val dark = liveness(face(3, light = 0.1)) as PassiveLivenessResult
        assertEquals(LivenessAssessment.PoorQuality, dark.livenessAssessment)
    }

    @Test
    fun errorsReachTheListener() {
        // A reply that is not JSON gives -5 in both services.
        val endpoints = Credential.get().endpoints
        // One answering endpoint serves both services, replying 200 with an HTML body.
        NorrilinTestSupport.answering { 200 to "<html>busy</html>" }.let {
            endpoints.setFrmEndpoint(it)
            endpoints.setPlEndpoint(it)
        }
        assertEquals(-5, (match(face(1), face(2)) as NorrilinError).errorCode)
        assertEquals(-5, (liveness(face(1)) as NorrilinError).errorCode)

        // Without a subscription no payload is set: the service refuses the empty request.
        initialize()
        Credential.get().subscription = null
        val refused = liveness(face(1)) as NorrilinError
        assertEquals(400, refused.errorCode)
        assertTrue(refused.additionalDetails!!.contains("InvalidRequest"))

        // A refused credential answers 401.
        initialize()
        Credential.get().password = "wrong"
        assertEquals(401, (match(face(1), face(1)) as NorrilinError).errorCode)
    }
}
