/*
 * Tests the date helpers and the front-camera rotation lookup. A two-digit year must widen to the
 * right four-digit year relative to today. A barcode date built from a Date is checked with
 * isFuture around today. The camera test registers one back and one front camera in both the
 * camera2 CameraManager shadow and the legacy Camera info table before asking for the front
 * rotation.
 */
package com.dalratix.idplus.util

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import com.dalratix.idplus.model.DocumentDate
import com.dalratix.idplus.model.DocumentDateBarcode
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun documentDatesTakeTheirCenturyAndFutureFromToday() {
        val today = Calendar.getInstance()
        // Two years back keeps the expected year in the current century, and year % 100 gives the
        // two-digit form that both date types are built from.
        val year = today[Calendar.YEAR] - 2
        assertEquals("$year-03-05", DocumentDate(year % 100, 3, 5).documentDateToAPIString())
        // "%02d" keeps a leading zero, so a year ending in 05 is passed as "05", not "5".
        assertEquals("$year-03-05", DocumentDateBarcode("%02d".format(year % 100), "03", "05").documentDateBarcodeToAPIString())

        // Today and a month back must not count as future, while tomorrow must.
        assertFalse(today.time.toDocumentDateBarcode().isFuture())
        val lastMonth = (today.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        assertFalse(lastMonth.time.toDocumentDateBarcode().isFuture())
        val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        assertTrue(tomorrow.time.toDocumentDateBarcode().isFuture())
    }

    @Test
    fun frontRotationIsTheFrontCamerasMirroredOrientation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cameras = shadowOf(activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Id 0 is a back camera with orientation 90, and id 1 is a front camera with orientation
        // 270.
        for ((id, facing) in listOf(0 to CameraMetadata.LENS_FACING_BACK, 1 to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id.toString(), characteristics)
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply {
                this.facing = if (id == 1) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
                orientation = if (id == 1) 270 else 90
            })
        }
        // With the front camera at orientation 270, the lookup must return exactly 90, since the
        // tolerance is 0.
        assertEquals(90f, activity.getCameraFrontRotation(), 0f)
    }
}
