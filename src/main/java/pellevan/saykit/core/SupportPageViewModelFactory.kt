/*
 * Builds SupportPageViewModel from CreationExtras, with a repository that posts to the app's
 * string resource sk_report_url and a SavedStateHandle made from the extras, which carries the
 * opening Intent's extras.
 */
package pellevan.saykit.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import pellevan.saykit.R

class SupportPageViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Throws if the extras hold no Application, as when the provider that creates the model
        // does not supply one.
        val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
        val repository = SupportPageRepository(application.getString(R.string.sk_report_url))
        return SupportPageViewModel(extras.createSavedStateHandle(), repository) as T
    }
}
