/*
 * Suspend lambda that shows the support page's progress and web view, hides the error group, then
 * loads the first page URL.
 */
package pellevan.saykit.core

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import pellevan.saykit.feature.support_page.SupportPageActivity

internal class SupportPageLoadLambda(
    private val activity: SupportPageActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.binding.progress.visibility = View.VISIBLE
        activity.binding.errorGroup.visibility = View.GONE
        activity.binding.webView.visibility = View.VISIBLE

        // Suspends until pageUrl yields a non-null value, and later values are ignored.
        val url = activity.viewModel.pageUrl.filterNotNull().first()
        activity.binding.webView.loadUrl(url)
    }
}
