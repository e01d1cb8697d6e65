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
        // Resets to loading state, clearing any earlier error.
        SupportPageActivity.getBinding(activity).progress.visibility = View.VISIBLE
        SupportPageActivity.getBinding(activity).errorGroup.visibility = View.GONE
        SupportPageActivity.getBinding(activity).webView.visibility = View.VISIBLE

        // Suspends until the view model holds a non-null URL; only the first is loaded.
        val url = SupportPageActivity.getViewModel(activity).pageUrl.filterNotNull().first()
        SupportPageActivity.getBinding(activity).webView.loadUrl(url)
    }
}
