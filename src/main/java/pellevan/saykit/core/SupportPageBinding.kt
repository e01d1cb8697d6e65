/*
 * Groups the support screen's views so the WebView clients can reach them through the activity.
 */
package pellevan.saykit.core

import android.view.View
import android.webkit.WebView

class SupportPageBinding(
    val webView: WebView,
    val closeButton: View,
    val backButton: View,
    val retryButton: View,
    val errorGroup: View,
    val progress: View,
    val cutout: View,
)
