/*
 * Keeps the support screen's state across configuration changes: the page URL from saved state,
 * the issue flag and the repository used for reporting.
 */
package pellevan.saykit.core

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

class SupportPageViewModel(
    savedStateHandle: SavedStateHandle,
    val repository: SupportPageRepository,
) : ViewModel() {
    // The page's address: the extra KEY_PAGE_URL of the Intent that opened the screen.
    val pageUrl: StateFlow<String?> = savedStateHandle.getStateFlow(KEY_PAGE_URL, null)
    /**
     * This is a plain field, not saved in the SavedStateHandle, so it starts false again in a new
     * ViewModel.
     */
    var issueSubmitted = false

    companion object {
        const val KEY_PAGE_URL = "page_url"
    }
}
