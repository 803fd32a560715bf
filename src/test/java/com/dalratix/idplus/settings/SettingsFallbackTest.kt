/*
 * Checks how SettingsFallback fills document and selfie settings from the app's resources. Values
 * set on the object must survive, and unset ones must be taken from the resources. Which zero
 * values count as unset differs from field to field.
 */
package com.dalratix.idplus.settings

import com.dalratix.idplus.threshold.Threshold
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsFallbackTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun documentSettingsKeepSetValuesAndFillUnsetOnesFromResources() {
        val given = DocumentScannerSettings().apply {
            showCropper = false
            enableFlashCapture = false
            thresholdType = Threshold.HIGH
            initialTimeOutToManualInSec = 0
        }
        val filled = SettingsFallback.withFallbackDocument(given, context)

        // assertSame shows the document settings are filled in place and the same object is
        // returned, not a copy.
        assertSame(given, filled)
        assertEquals(false, filled.showCropper)
        assertEquals(false, filled.enableFlashCapture)
        assertEquals(Threshold.HIGH, filled.thresholdType)
        // unset: from bools_sdk.xml / integers_sdk.xml; a 0 timeout counts as unset
        assertEquals(true, filled.enableHelp)
        assertEquals(false, filled.picFromGallery)
        // initialTimeOutToManualInSec was set to 0, yet comes back as 10, so a zero timeout is
        // replaced.
        assertEquals(10, filled.initialTimeOutToManualInSec)
        // A fresh settings object has no threshold set, and the fallback gives MEDIUM.
        assertEquals(Threshold.MEDIUM, SettingsFallback.withFallbackDocument(DocumentScannerSettings(), context).thresholdType)
    }

    @Test
    fun selfieSettingsReplaceZeroThresholdsButKeepZeroMotion() {
        val given = SelfieScannerSettings().apply {
            showConfirmationScreen = false
            blurIntensityThreshold = 0
            roiFocusThreshold = 7
            faceMotionThreshold = 0f
        }
        val filled = SettingsFallback.withFallbackSelfie(given, context)

        assertEquals(false, filled.showConfirmationScreen)
        // A zero blurIntensityThreshold is replaced by 50, while the 7 given for roiFocusThreshold
        // is kept.
        assertEquals(50, filled.blurIntensityThreshold)
        assertEquals(7, filled.roiFocusThreshold)
        // faceMotionThreshold set to 0f stays 0f, so a zero here is a real value, unlike the zero
        // blur threshold above.
        assertEquals(0f, filled.faceMotionThreshold)
        // eyeMotionThreshold was never set and comes back as 0.2f from resources.
        assertEquals(0.2f, filled.eyeMotionThreshold)
        assertEquals(10, filled.initialTimeOutToManualInSec)
        assertEquals(false, filled.selfieManualCapture)
    }
}
