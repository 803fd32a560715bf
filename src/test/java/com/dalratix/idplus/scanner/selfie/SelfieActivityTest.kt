/*
 * Drives the selfie activity under Robolectric and checks what it hands back. Each test starts the
 * activity with a first camera image through the inherited start helper. It then feeds further
 * frames with watch, or with StandInCameraDevice.show directly, and runs the main looper through
 * idle and waitFor. Finally it inspects the activity's result code, its result intent and the
 * selfie result kept on the shared SDK instance. The paths covered are a blink that captures on
 * its own, a face-less picture taken manually and refused, and three ways of closing: back press,
 * the cancel dialog, and the "400" extra.
 */
package com.dalratix.idplus.scanner.selfie

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.error.SelfieScanError
import com.dalratix.idplus.scanner.ScannerTest
import com.dalratix.idplus.sdk.release.R
import com.otaliastudios.cameraview.StandInCameraDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage

/**
 * The selfie screen from its intent, fed through the camera stand-in with a real face (a crop of
 * NASA's public-domain astronaut portrait) whose eyes are open, or painted shut in the copy.
 */
@RunWith(RobolectricTestRunner::class)
class SelfieActivityTest : ScannerTest() {
    @Test
    fun aBlinkTakesTheSelfieAndHandsItToTheSdk() {
        val open = resource("face_eyes_open.jpg")
        val activity = start(open)
        // eyes open, then shut, then open again: the clock stands still, so no manual countdown ends
        watch(open, 2)
        watch(resource("face_eyes_closed.jpg"), 2)
        // The open-eye frame goes back to the camera without a watch loop, so the reopening is
        // picked up inside the waitFor polling below.
        StandInCameraDevice.show(app, open)
        // Each polling round idles the looper by 100 before reading the condition, and the preview
        // frame turning VISIBLE marks that a picture was taken.
        waitFor(30) { idle(100); activity.binding.previewFrame.visibility == View.VISIBLE }
        // the confirmation screen (config.json): accept counts the faces on the picture first
        idle(600)
        // The !! throws if the accept button is not inflated yet, which is why the looper idles
        // before the lookup.
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        waitFor(30) { idle(100); activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The stored image must be byte-for-byte the open-eye resource, so the captured frame is
        // passed on without re-encoding.
        assertArrayEquals(open, DalratixSdk.Instance.selfieScanResult!!.imageData)
        // No manual button was pressed, so the capture must be flagged as automatic.
        assertTrue(DalratixSdk.Instance.isSelfieAutoCapture)
    }

    @Test
    fun noFaceNeverCapturesAndAManualPictureWithoutAFaceIsRefused() {
        val activity = start(noFace())
        watch(null, 3)
        // Before the timeout, a face-less frame leaves both the preview frame and the manual
        // button INVISIBLE: nothing is captured.
        assertEquals(View.INVISIBLE, activity.binding.previewFrame.visibility)
        assertEquals(View.INVISIBLE, activity.binding.photoManualButton.visibility)
        // after the manual timeout (config.json: 10 s) the button takes the picture
        idle(10_500)
        assertEquals(View.VISIBLE, activity.binding.photoManualButton.visibility)
        activity.binding.photoManualButton.performClick()
        waitFor(30) { idle(100); activity.findViewById<View>(R.id.acceptImage) != null }
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        // The toast is posted after accept is pressed, so the loop keeps idling until some toast
        // text exists.
        waitFor(30) { idle(); ShadowToast.getTextOfLatestToast() != null }

        assertEquals(app.getString(R.string.image_no_face_detected), ShadowToast.getTextOfLatestToast())
        // A refused picture keeps the activity open, and the SDK's result object exists with null
        // image data.
        assertFalse(activity.isFinishing)
        assertNull(DalratixSdk.Instance.selfieScanResult!!.imageData)
    }

    @Test
    fun backOrTheCancelDialogGivesTheErrorJsonAndTheErrorExtraClosesWith400() {
        val activity = start(noFace())
        // Back pressed straight away must finish with RESULT_CANCELED and carry the
        // SelfieScanError JSON under the "error" extra.
        activity.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(SelfieScanError("Scan cancelled by user").toJSON(), shadowOf(activity).resultIntent.getStringExtra("error"))
        assertTrue(activity.isFinishing)

        val dialogCancel = start(noFace())
        dialogCancel.binding.toolbar.backButton.performClick()
        // The toolbar back button only opens a dialog; the cancel happens when its positive button
        // is clicked, giving the same result as a plain back press.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton)!!.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialogCancel).resultCode)
        assertEquals(SelfieScanError("Scan cancelled by user").toJSON(), shadowOf(dialogCancel).resultIntent.getStringExtra("error"))

        // setup() runs the activity through create, start and resume, and a "400" extra alone is
        // enough to make it finish with result code 400.
        val failed = Robolectric.buildActivity(
            SelfieActivity::class.java, Intent(app, SelfieActivity::class.java).putExtra("400", "error")
        ).setup().get()
        assertEquals(400, shadowOf(failed).resultCode)
        assertTrue(failed.isFinishing)
    }

    /**
     * Passes this activity class to the inherited start helper, together with the image the camera
     * shows first.
     */
    private fun start(image: ByteArray) = start(SelfieActivity::class.java, image)

    /** Shows the camera this image (null: the one shown) for some seconds, the main looper running. */
    private fun watch(image: ByteArray?, seconds: Long) {
        image?.let { StandInCameraDevice.show(app, it) }
        // The deadline uses the wall clock, so 2 seconds means at most 40 rounds of a 50 ms sleep,
        // fewer when idle() itself takes time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
    }

    /**
     * The name is resolved relative to this class's package, and the !! throws at once if the
     * resource is absent.
     */
    private fun resource(name: String) = javaClass.getResourceAsStream(name)!!.readBytes()

    /** A plain wall with a door: no face. */
    private fun noFace(): ByteArray {
        // The 224×256 wall is filled first, then the 84×196 door from (70, 60), which reaches the
        // bottom edge since 60 + 196 = 256; jpeg is inherited.
        val image = BufferedImage(224, 256, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(200, 195, 185)
        g.fillRect(0, 0, 224, 256)
        g.color = Color(110, 80, 50)
        g.fillRect(70, 60, 84, 196)
        g.dispose()
        return jpeg(image)
    }
}
