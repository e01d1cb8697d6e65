/*
 * Shows a full-screen support web page in a WebView, with close, back and retry buttons, hidden
 * system bars and a spacer sized to the display cutout. The page's JavaScript calls
 * submitIssueListener, which sets the view model's issueSubmitted flag once, reports a submitted
 * session and leaves only the close button. Closing without a submission reports an unsubmitted
 * session instead. A WebView file request is held in fileCallback until the chooser's activity
 * result is parsed and returned to it.
 */
package pellevan.saykit.feature.support_page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.core.ServiceLocator
import pellevan.saykit.core.SupportPageBinding
import pellevan.saykit.core.SupportPageChromeClient
import pellevan.saykit.core.SupportPageHost
import pellevan.saykit.core.SupportPageLoadLambda
import pellevan.saykit.core.SupportPageViewModel
import pellevan.saykit.core.SupportPageViewModelFactory
import pellevan.saykit.core.SupportPageWebViewClient
import pellevan.shared.util.hideSystemUI

internal class SupportPageActivity : ComponentActivity(R.layout.sk_support_page),
    SupportPageHost {
    /**
     * Assigned in onCreate before setupSystemUi runs, because the insets listener reads
     * binding.cutout.
     */
    internal lateinit var binding: SupportPageBinding
    /**
     * Holds the pending WebView file request and is set to null after it is answered, so that a
     * later result cannot answer it again.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The view model survives configuration changes, so issueSubmitted keeps its value when the
     * activity is recreated.
     */
    internal val viewModel: SupportPageViewModel by viewModels { SupportPageViewModelFactory() }
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val parsedUris = parseFileChooserResult(result)
            // A cancelled chooser gives RESULT_CANCELED, so parsing returns null and the page
            // receives an empty array rather than no answer.
            fileCallback?.onReceiveValue(parsedUris ?: emptyArray())
            fileCallback = null
        }

    private fun setupSystemUi() {
        hideSystemUI(window)

        val rootView = findViewById<View>(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val cutoutInsets = insets.getInsets(
                WindowInsetsCompat.Type.displayCutout()
            )
            // Only the top cutout is used. An 80px notch gives an 80px spacer, and a screen with
            // no cutout gives 0.
            val heightValue = cutoutInsets.top
            // Keep the cutout spacer as tall as the display cutout
            if (binding.cutout.layoutParams.height != heightValue) {
                // Reassigning layoutParams requests a layout pass, and the equality check above
                // skips it when the height is unchanged.
                binding.cutout.layoutParams = binding.cutout.layoutParams.apply {
                    height = heightValue
                }
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    internal fun updateNavigationButtons() {
        // After a submission only the close button shows, even when the WebView has history, and
        // the two buttons are never visible together.
        val showBack = binding.webView.canGoBack() && !viewModel.issueSubmitted
        binding.backButton.isVisible = showBack
        binding.closeButton.isVisible = !showBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = findViewById<View>(R.id.root)
        binding = SupportPageBinding(
            webView = root.findViewById(R.id.sk_web_view),
            closeButton = root.findViewById(R.id.sk_close_button),
            backButton = root.findViewById(R.id.sk_back_button),
            retryButton = root.findViewById(R.id.sk_retry_button),
            errorGroup = root.findViewById(R.id.sk_error_group),
            progress = root.findViewById(R.id.sk_progress),
            cutout = root.findViewById(R.id.sk_cutout)
        )

        this.setupSystemUi()

        binding.webView.isHorizontalScrollBarEnabled = false
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.webChromeClient = SupportPageChromeClient(this)

        val webSettings = binding.webView.settings
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setGeolocationEnabled(true)
        binding.webView.webViewClient = SupportPageWebViewClient(this)

        // Page JavaScript can call only methods annotated with @JavascriptInterface, here
        // submitIssueListener, through the name "Android".
        binding.webView.addJavascriptInterface(this, "Android")

        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch(block = SupportPageLoadLambda(this))

        binding.retryButton.setOnClickListener { reloadPage(it) }
        binding.closeButton.setOnClickListener { onCloseClick(it) }
        binding.backButton.setOnClickListener { onBackClick(it) }

        // The callback is always enabled, so system back always goes through handleBackPress.
        onBackPressedDispatcher.addCallback { handleBackPress(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webView.destroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again after focus returns, for example from a dialog or the file chooser.
        if (hasFocus) {
            hideSystemUI(window)
        }
    }

    private fun handleBackPress(callback: OnBackPressedCallback) {
        // The back button's visibility decides the action, so back follows the rule in
        // updateNavigationButtons and closes the page after a submission.
        if (binding.backButton.isVisible) {
            binding.webView.goBack()
        } else {
            closeSupportPage()
        }
    }

    private fun reloadPage(view: View) {
        binding.webView.reload()
    }

    private fun onCloseClick(view: View) {
        closeSupportPage()
    }

    private fun onBackClick(view: View) {
        binding.webView.goBack()
    }

    // Reports an unsubmitted session before leaving the page
    internal fun closeSupportPage() {
        if (!viewModel.issueSubmitted) {
            val repository = viewModel.repository
            val scope = repository.scopeProvider.scope()
            // The report runs in the repository's scope rather than lifecycleScope, which would be
            // cancelled when finish() destroys the activity.
            scope.launch { repository.reportSession(false) }
        }
        finish()
    }

    internal fun handleShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // Any earlier request is answered with null before the new one replaces it.
        fileCallback?.onReceiveValue(null)
        fileCallback = filePathCallback

        val intent = fileChooserParams.createIntent() ?: return false

        val resolveInfo = intent.resolveActivity(packageManager)
        if (resolveInfo == null) {
            // Clear the stored callback when nothing can handle the intent, so a later activity
            // result cannot answer it a second time; true, as it is answered and WebView must not.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            return true
        }

        // If launching throws, the error is logged and the callback gets null. The method returns
        // true because the request is already answered.
        return try {
            fileChooserLauncher.launch(intent)
            true
        } catch (e: Exception) {
            ServiceLocator.loggerLazy.value.log(
                "[SupportPageActivity][handleShowFileChooser] Can't handle file choose",
                e
            )
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            true
        }
    }

    private fun parseFileChooserResult(result: ActivityResult): Array<Uri>? {
        // parseResult yields null for non-OK results. An empty array is also turned into null, so
        // the fallback below gets a chance.
        var parsed = WebChromeClient.FileChooserParams.parseResult(
            result.resultCode,
            result.data
        )?.takeIf { it.isNotEmpty() }

        // Fall back to reading the URIs from the returned intent
        if (parsed == null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    // The sources are tried in order: clipData for multi-select, then the single
                    // data URI, then the EXTRA_STREAM list. A clipData with three items gives
                    // three URIs.
                    parsed = data.clipData?.takeIf { it.itemCount > 0 }?.let { clipData ->
                        Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    } ?: data.data?.let { arrayOf(it) }
                        ?: data.getParcelableArrayListExtra<Uri>(
                            Intent.EXTRA_STREAM
                        )?.takeIf { it.isNotEmpty() }?.toTypedArray()
                }
            }
        }
        return parsed
    }

    @JavascriptInterface
    fun submitIssueListener() {
        // JavaScript interface calls arrive off the main thread, so the flag and button updates
        // are posted to the UI thread.
        runOnUiThread { this.onSubmitIssue() }
    }

    private fun onSubmitIssue() {
        // Repeated calls from the page report only once, but the buttons are refreshed on every
        // call.
        if (!viewModel.issueSubmitted) {
            viewModel.issueSubmitted = true
            val repository = viewModel.repository
            val scope = repository.scopeProvider.scope()
            scope.launch { repository.reportSession(true) }
        }
        updateNavigationButtons()
    }

    companion object {
        const val ZERO_FLAG = 0
    }
}
