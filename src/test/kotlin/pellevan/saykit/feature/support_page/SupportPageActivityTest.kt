/*
 * Robolectric tests of the support screen, driven through its WebView shadow. They call the
 * WebViewClient and WebChromeClient callbacks directly, click the binding's buttons and check
 * which views are visible. The activity is built lazily from one controller per test, so the first
 * use of binding runs setup. Report tests run a local HttpServer on the port and path of
 * sk_report_url and read the JSON bodies from a queue. File chooser tests register a picker
 * activity for one fixed Intent and feed results back through the shadow activity.
 */
package pellevan.saykit.feature.support_page

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import android.webkit.*
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import pellevan.saykit.R
import pellevan.saykit.core.SupportPageViewModel

@RunWith(RobolectricTestRunner::class)
class SupportPageActivityTest {
    private val pageUrl = "https://support.example/help"
    /**
     * The extra is put under KEY_PAGE_URL, the key the ViewModel's SavedStateHandle reads the page
     * URL from.
     */
    private val controller = Robolectric.buildActivity(
        SupportPageActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SupportPageActivity::class.java)
            .putExtra(SupportPageViewModel.KEY_PAGE_URL, pageUrl)
    )
    /**
     * setup takes the activity through create, start and resume; controller.destroy in a later
     * test acts on this same instance.
     */
    private val activity by lazy { controller.setup().get() }
    private val binding by lazy { activity.binding }
    private val web by lazy { shadowOf(binding.webView) }
    private val pick = Intent(Intent.ACTION_GET_CONTENT)

    /**
     * This is the state right after onPageStarted: spinner and page shown, error group hidden.
     */
    private fun loading() = binding.progress.isVisible && binding.webView.isVisible && !binding.errorGroup.isVisible

    /**
     * ShadowLog captures android.util.Log calls, so Logger's Log.e output can be searched here.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun opensThePageUrlInTheLoadingStateAndWaitsWithoutOne() {
        assertTrue(loading())
        assertEquals(pageUrl, web.lastLoadedUrl)
        // Without the extra, pageUrl stays null, so nothing is loaded and the spinner keeps
        // showing.
        val withoutUrl = Robolectric.buildActivity(SupportPageActivity::class.java).setup().get()
        assertNull(shadowOf(withoutUrl.binding.webView).lastLoadedUrl)
        assertTrue(withoutUrl.binding.progress.isVisible)
    }

    @Test
    fun finishedPageErrorAndRetry() = with(binding) {
        // The client calls only isForMainFrame, so a proxy that answers every method with the
        // Boolean is enough; the error argument is null.
        fun error(mainFrame: Boolean) = web.webViewClient.onReceivedError(webView, Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
        ) { _, _, _ -> mainFrame } as WebResourceRequest, null)
        web.webViewClient.onPageFinished(webView, pageUrl)
        // The shadow reports no history by default, so a finished page offers close rather than
        // back.
        assertTrue(!progress.isVisible && closeButton.isVisible)
        error(mainFrame = false)
        assertFalse(errorGroup.isVisible)
        error(mainFrame = true)
        assertTrue(errorGroup.isVisible && !webView.isVisible)
        // The shadow only counts the reload, so the test fires onPageStarted itself to check that
        // the error clears.
        retryButton.performClick()
        assertEquals(1, web.reloadInvocations)
        web.webViewClient.onPageStarted(webView, pageUrl, null)
        assertTrue(loading())
    }

    // Takes the session reports where the setting sends them, in place of the support server.
    private fun serveReports(test: (LinkedBlockingQueue<String>) -> Unit) {
        val url = URI(activity.getString(R.string.sk_report_url))
        val reports = LinkedBlockingQueue<String>()
        // Binds localhost on the port taken from the URL; a backlog of 0 leaves the queue length
        // to the system.
        val server = HttpServer.create(InetSocketAddress("localhost", url.port), 0)
        server.createContext(url.path) { exchange ->
            reports.add(String(exchange.requestBody.readAllBytes()))
            // 204 with a length of -1 sends no body, and the 2xx code lets reportSession finish
            // without logging.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            test(reports)
        } finally {
            // stop(0) frees the port at once, so the next test can bind it again.
            server.stop(0)
        }
    }

    @Test
    fun backOnlyWithHistoryAndCloseReportsAnUnsubmittedSession() = serveReports { reports ->
        web.setCanGoBack(true)
        web.webViewClient.onPageFinished(binding.webView, pageUrl)
        assertTrue(binding.backButton.isVisible && !binding.closeButton.isVisible)
        binding.backButton.performClick()
        // The button and system back both go back while history exists, which gives the count of
        // 2.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.updateNavigationButtons()
        assertTrue(!binding.backButton.isVisible && binding.closeButton.isVisible && !activity.isFinishing)
        // Without history, system back finishes the screen just as close does, and the session is
        // reported as not submitted.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // poll waits up to 5 seconds because the report is posted from another thread.
        assertEquals("{\"issue_submitted\":false}", reports.poll(5, SECONDS))
    }

    @Test
    fun submittedIssueIsReportedOnceAndOnlyCloseIsOffered() = serveReports { reports ->
        web.setCanGoBack(true)
        // The page reaches the activity through the JavaScript interface named Android, which is
        // the activity itself.
        val bridge = web.getJavascriptInterface("Android") as SupportPageActivity
        bridge.submitIssueListener()
        // The second call checks that a repeated submit neither sends a second report nor changes
        // the buttons.
        bridge.submitIssueListener()
        // Runs the UI work the listener posted to the main looper before the buttons are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!binding.backButton.isVisible && binding.closeButton.isVisible)
        binding.closeButton.performClick()
        assertTrue(activity.isFinishing)
        assertEquals("{\"issue_submitted\":true}", reports.poll(5, SECONDS))
        // No second report within a second shows that the duplicate submit was ignored.
        assertNull(reports.poll(1, SECONDS))
    }

    @Test
    fun unreachableServerIsLogged() {
        binding.closeButton.performClick()
        // Waits up to 5 seconds (100 checks, 50 ms apart) for the failed report; nothing listens
        // on the report port, so the connection fails.
        repeat(100) { if (!logged("reportSession")) Thread.sleep(50) }
        assertTrue(logged("Can't report session"))
    }

    /**
     * Because createIntent returns pick, the activity launches that Intent and its result can be
     * delivered back by matching it.
     */
    private fun choose(callback: ValueCallback<Array<Uri>>) = web.webChromeClient.onShowFileChooser(
        binding.webView, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = pick
        })

    /**
     * Gives pick an app to resolve to; without one, the chooser has nothing to start.
     */
    private fun addPicker() = shadowOf(activity.packageManager).addResolveInfoForIntent(pick, ResolveInfo()
        .apply { activityInfo = ActivityInfo().apply { packageName = "files"; name = "Picker" } })

    @Test
    fun pickedFilesGoBackToThePage() {
        // The host's WebView provider, which parseResult asks and Robolectric lacks.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java))
        addPicker()
        val (a, b) = listOf("content://files/1", "content://files/2").map(Uri::parse)
        fun picked(resultCode: Int, data: Intent?): List<Uri>? {
            var answer: Array<Uri>? = null
            assertTrue(choose { answer = it })
            // Delivers the result for the pick Intent started by the chooser call above.
            shadowOf(activity).receiveResult(pick, resultCode, data)
            return answer?.toList()
        }
        // Each result source fills the answer: a single data Uri gives [a], clip data with two
        // items gives [a, b], an EXTRA_STREAM list gives [b], and a cancel gives an empty list
        // rather than null.
        assertEquals(listOf(a), picked(RESULT_OK, Intent().setData(a)))
        val clip = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) }
        assertEquals(listOf(a, b), picked(RESULT_OK, Intent().apply { clipData = clip }))
        assertEquals(listOf(b), picked(RESULT_OK, Intent().putExtra(Intent.EXTRA_STREAM, arrayListOf(b))))
        assertEquals(listOf<Uri>(), picked(RESULT_CANCELED, null))
    }

    @Test
    fun chooserWithoutAnAppOrAfterDestroyAnswersNull() {
        val answers = mutableListOf<Array<Uri>?>()
        // No picker is registered yet, so the callback gets null while the chooser still returns
        // true.
        assertTrue(choose { answers.add(it) })
        addPicker()
        // After destroy, the chooser answers null even though a picker now exists, and logs the
        // failure.
        controller.destroy()
        assertTrue(choose { answers.add(it) })
        assertEquals(listOf(null, null), answers)
        assertTrue(logged("Can't handle file choose"))
    }

    @Test
    fun systemBarsStayHiddenAndTheSpacerFitsTheCutout() {
        val bars = WindowInsetsCompat.Type.systemBars()
        val insets = activity.window.insetsController!!
        // A 0 after masking means the system bars are requested hidden.
        assertEquals(0, insets.requestedVisibleTypes and bars)
        insets.show(bars)
        // Regaining focus hides the bars again after they were shown.
        activity.onWindowFocusChanged(true)
        assertEquals(0, insets.requestedVisibleTypes and bars)
        // The spacer's height follows the top cutout inset: 48 first, then back to 0 when the
        // cutout goes.
        for (top in listOf(48, 0)) {
            // The insets are dispatched to the root view, whose listener sizes the cutout spacer.
            ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, top, 0, 0)).build())
            assertEquals(top, binding.cutout.layoutParams.height)
        }
    }
}
