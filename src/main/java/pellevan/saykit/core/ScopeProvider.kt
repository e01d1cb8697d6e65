/*
 * Holds one coroutine scope on the IO dispatcher; its supervisor job keeps other children running
 * when one of them fails.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// A scope that nothing cancels, for work that has to outlive the screen that starts it.
class ScopeProvider {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun scope(): CoroutineScope = scope
}
