/*
 * Exercises ImageUploader's licence, passport and selfie uploads against the server that
 * StandInServer.start() brings up before each test. Every upload reports through one
 * Interfaces.UploadCallback. Answer records whichever callback fires (finished, upload error or
 * public-key error) and releases its latch. await runs the main looper until then, so callbacks
 * posted to the main thread are delivered. The tests cover the returned ids and the copy stored in
 * SDKAppDataPublic, server-side errors, an empty or rejected key, and a lost network.
 */
package com.dalratix.idplus.upload

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Looper
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentUploadError
import com.dalratix.idplus.interfaces.Interfaces
import com.dalratix.idplus.model.UploadResult
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.Constants
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ImageUploaderTest {
    private val url = "http://upload.dalratix-dev.net/"
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records the one answer an upload gives. */
    private class Answer : Interfaces.UploadCallback {
        // The count of 1 means the first callback releases await, and a later one would only
        // overwrite its field.
        val done = CountDownLatch(1)
        var result: UploadResult? = null
        var error: DocumentUploadError? = null
        var keyError: DocumentUploadError? = null

        override fun documentUploadFinished(result: UploadResult?) { this.result = result; done.countDown() }
        override fun onDocumentUploadError(error: DocumentUploadError) { this.error = error; done.countDown() }
        override fun onDalratixPublicKeyError(error: DocumentUploadError) { keyError = error; done.countDown() }

        // Polls the latch every 50 ms and idles the main looper in between, failing with "no
        // answer" once 20000 ms have passed.
        fun await(): Answer {
            val end = System.currentTimeMillis() + 20000
            while (!done.await(50, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < end) { "no answer" }
            }
            return this
        }
    }

    /**
     * Builds a 64×48 image of one colour and encodes it as JPEG bytes with ImageIO.
     */
    private fun jpeg(color: Color): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    @Before
    fun startServer() {
        StandInServer.start()
    }

    @Test
    fun licenceAndSelfieUploadGiveTheServersIds() {
        // Only the context and URL are given, so the key parameter between them keeps its default.
        val uploader = ImageUploader(context, uploadUrl = url)
        val licence = Answer().also { uploader.uploadLicense(it, jpeg(Color.BLUE), jpeg(Color.GREEN)) }.await()
        val ids = licence.result!!
        // A matching referenceId has the shape REF-12345678-123456: eight digits, then six. The id
        // itself is the assertion message.
        assertTrue(ids.referenceId, ids.referenceId.matches(Regex("REF-\\d{8}-\\d{6}")))
        // A successful licence upload also stores its result in SDKAppDataPublic.
        assertEquals(ids, SDKAppDataPublic.getUploadResult())

        // A selfie sent with the licence upload's uuid must answer with the same ids.
        val selfie = Answer().also { uploader.uploadSelfie(it, ids.uuid, jpeg(Color.PINK), Constants.DOCUMENTTYPE_LICENSE) }.await()
        assertEquals(ids, selfie.result)

        val unknown = Answer().also { uploader.uploadSelfie(it, "no-such-uuid", jpeg(Color.PINK), Constants.DOCUMENTTYPE_LICENSE) }.await()
        // The error message is the offending parameter name, a dot and the server's text.
        assertEquals("uuid. Unknown uuid", unknown.error!!.message)
    }

    @Test
    fun passportUploadGivesNewIdsAndServerErrorsReachTheCaller() {
        val uploader = ImageUploader(context, context.getString(R.string.dalratixPublicKey), url)
        val first = Answer().also { uploader.uploadPassport(it, jpeg(Color.RED), jpeg(Color.PINK)) }.await().result!!
        // The passport back image is optional, and every passport upload must create a fresh uuid
        // and reference id.
        val second = Answer().also { uploader.uploadPassport(it, jpeg(Color.RED)) }.await().result!!
        assertNotEquals(first.uuid, second.uuid)
        assertNotEquals(first.referenceId, second.referenceId)

        val notAnImage = Answer().also { uploader.uploadPassport(it, "not a jpeg".toByteArray()) }.await()
        // Bytes that are not a JPEG are rejected by the server, and the message names
        // documentFront.
        assertEquals("documentFront. Missing or invalid parameters", notAnImage.error!!.message)
    }

    @Test
    fun missingOrRefusedKeyGoesToThePublicKeyError() {
        // The wrapper's resources return an empty string for the public-key resource and delegate
        // every other string to the real resources.
        val noKeyResource = object : ContextWrapper(context) {
            override fun getResources(): Resources = object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
                override fun getString(id: Int): String =
                    if (id == R.string.dalratixPublicKey) "" else context.resources.getString(id)
            }
        }
        val missing = Answer().also { ImageUploader(noKeyResource, uploadUrl = url).uploadPassport(it, jpeg(Color.RED)) }.await()
        // With the key resource empty, the failure arrives through onDalratixPublicKeyError with
        // the constant message, not through the upload-error callback.
        assertEquals(Constants.DOCUMENT_UPLOAD_FAILED_BY_DALRATIX_PUBLIC_KEY, missing.keyError!!.message)

        val refused = Answer().also { ImageUploader(context, "not-the-account-key", url).uploadLicense(it, jpeg(Color.BLUE), null) }.await()
        // A wrong key is turned down by the server, and that answer also goes to the key-error
        // callback, as "UNAUTHORIZED".
        assertEquals("UNAUTHORIZED", refused.keyError!!.message)
    }

    @Test
    fun noNetworkGoesToTheUploadError() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the licence upload must report the network-failure constant
        // through the ordinary upload-error callback.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val answer = Answer().also { ImageUploader(context, uploadUrl = url).uploadLicense(it, jpeg(Color.BLUE), jpeg(Color.GREEN)) }.await()
        assertEquals(Constants.LICENSE_UPLOAD_NET_FAILURE, answer.error!!.message)
    }
}
