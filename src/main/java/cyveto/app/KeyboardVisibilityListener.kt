/*
 * On every layout pass, compares the root view's height with the window's visible frame and hides
 * the activity's upload, download and delete buttons while the hidden height looks like a
 * keyboard, showing them again otherwise.
 */
package cyveto.app

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityListener(
    private val rootView: View,
    private val activity: UploadActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    // Estimates default bottom navigation as 48 DP
    // Estimates default keyboard height as 100 DP
    private val defaultKeyboardHeightDP = 100
    /**
     * The threshold is 148 DP, so any smaller hidden height counts as no keyboard.
     */
    private val estimatedKeyboardDP = defaultKeyboardHeightDP + 48

    /**
     * Reused on each layout pass instead of allocating a new one.
     */
    private val rect = Rect()

    override fun onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = rootView.rootView.height
        val heightDiff = screenHeight - rect.height()

        // Converts the hidden pixel height to DP
        val density = activity.resources.displayMetrics.density
        // Example: 600 hidden pixels at density 3.0 give 200 DP, which is above 148, so the
        // buttons are hidden.
        val keyboardHeight = heightDiff / density

        if (keyboardHeight > estimatedKeyboardDP) {
            activity.uploadButton.visibility = View.GONE
            activity.downloadButton.visibility = View.GONE
            activity.deleteButton.visibility = View.GONE
        } else {
            activity.uploadButton.visibility = View.VISIBLE
            activity.downloadButton.visibility = View.VISIBLE
            activity.deleteButton.visibility = View.VISIBLE
        }
    }
}
