/*
 * Forwards the page's file chooser requests to SupportPageActivity.handleShowFileChooser, whose
 * Boolean tells the WebView whether the callback was taken; the tests see true even when no picker
 * app exists.
 */
package pellevan.saykit.core

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import pellevan.saykit.feature.support_page.SupportPageActivity

internal class SupportPageChromeClient(
    private val activity: SupportPageActivity,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams,
    ): Boolean = activity.handleShowFileChooser(filePathCallback, fileChooserParams)
}
