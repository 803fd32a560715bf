/*
 * Inflates the three face-capture view bindings under Robolectric and checks that each binding
 * field is the very view its layout holds, whether found by id or as the root.
 */
package com.norrilin.acuantfacecapture

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.norrilin.acuantfacecapture.databinding.ActivityFaceCameraBinding
import com.norrilin.acuantfacecapture.databinding.FaceFragmentUiBinding
import com.norrilin.acuantfacecapture.databinding.FragmentFaceCameraBinding
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceCaptureBindingsTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun bindingsInflateAndBindTheirViews() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // attachToParent true adds the inflated root to parent as its first child.
        val activity = ActivityFaceCameraBinding.inflate(inflater, parent, true)
        // The container field is the root view itself.
        assertSame(activity.root, activity.container)
        assertSame(activity.root, parent.getChildAt(0))

        // Inflated with no parent; here the camera container is again the root.
        val camera = FragmentFaceCameraBinding.inflate(inflater)
        assertSame(camera.viewFinder, camera.root.findViewById(R.id.view_finder))
        assertSame(camera.root, camera.cameraContainer)

        val ui = FaceFragmentUiBinding.inflate(inflater)
        assertSame(ui.blankFaceImage, ui.root.findViewById(R.id.blank_face_image))
        assertSame(ui.faceOverlay, ui.root.findViewById(R.id.faceOverlay))
    }
}
