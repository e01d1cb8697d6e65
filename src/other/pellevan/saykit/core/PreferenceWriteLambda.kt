/*
 * Suspend lambda that edits the settings DataStore using a PreferenceEditor built from enabled.
 */
package pellevan.saykit.core

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class PreferenceWriteLambda(
    private val settingsHolder: SettingsHolder,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Preferences {
    /**
     * edit applies the change atomically and returns the resulting Preferences snapshot.
     */
    override suspend fun invoke(scope: CoroutineScope): Preferences =
        settingsHolder.storage.dataStore().edit(PreferenceEditor(enabled))
}
