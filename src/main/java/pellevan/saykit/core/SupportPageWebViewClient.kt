/*
 * Drives the support screen's views from the WebView's load events. A start shows the spinner and
 * the page, a finish hides the spinner and refreshes the back and close buttons, and a main-frame
 * error replaces the page with the error group. Every callback writes straight to the activity's
 * binding.
 */
package pellevan.saykit.core

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import pellevan.saykit.feature.support_page.SupportPageActivity

internal class SupportPageWebViewClient(
    private val activity: SupportPageActivity,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // A page that starts, as after Retry, clears an earlier error.
        activity.binding.progress.visibility = View.VISIBLE
        activity.binding.errorGroup.visibility = View.GONE
        activity.binding.webView.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.binding.progress.visibility = View.GONE
        // This runs after each load so the buttons follow the updated history; with canGoBack
        // true, the tests expect back shown and close hidden.
        activity.updateNavigationButtons()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest,
        error: WebResourceError?,
    ) {
        // Errors of subresources (images, scripts) leave the page as it is.
        if (request.isForMainFrame) {
            activity.binding.errorGroup.visibility = View.VISIBLE
            // The page is hidden as well, so only the error group with its Retry button stays
            // visible until the next onPageStarted.
            activity.binding.webView.visibility = View.GONE
        }
    }
}
