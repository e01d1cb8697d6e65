/*
 * Suspend lambda that, when invoked, passes its stored CacheRequest to CacheLoader.load, and the
 * scope is unused.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

class DeferredLoadLambda(
    private val loader: CacheLoader,
    private val request: CacheRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader.load(request = request)
    }
}
