package cyveto.app

import android.widget.Button
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadActivityTest {
    @Test
    fun emptyListDisablesAllButtons() {
        val activity = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        for (id in listOf(R.id.uploadButton, R.id.downloadButton, R.id.deleteButton)) {
            assertFalse(activity.findViewById<Button>(id).isEnabled)
        }
        assertTrue(ShadowToast.showedToast("No log files found."))
    }
}
