/*
 * Holds window helpers shared across screens; the androidx controller works on the window's decor
 * view.
 */
package pellevan.shared.util

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Hides the status and navigation bars; a swipe from the edge shows them again for a while.
fun hideSystemUI(window: Window) {
    WindowInsetsControllerCompat(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
