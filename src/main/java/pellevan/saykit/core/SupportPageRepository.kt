/*
 * Reports the outcome of a support session to the URL given at construction, as a one-field JSON
 * POST made on the IO dispatcher. Each repository makes its own ScopeProvider, so the scope it
 * exposes is not tied to any screen.
 */
package pellevan.saykit.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupportPageRepository(
    private val reportUrl: String,
) {
    val scopeProvider = ScopeProvider()

    // POSTs the session's flag to the support server; a failure is logged, not thrown.
    suspend fun reportSession(issueSubmitted: Boolean) = withContext(Dispatchers.IO) {
        try {
            val connection = URL(reportUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                // The body is, for example, {"issue_submitted":true}, which the tests compare as
                // an exact string.
                it.write("{\"issue_submitted\":$issueSubmitted}".toByteArray())
            }
            // Reading responseCode sends the request and blocks until the server answers.
            val code = connection.responseCode
            connection.disconnect()
            // A status outside 200..299, such as 404, becomes an IOException that the catch below
            // logs; the test server's 204 passes.
            if (code !in 200..299) throw IOException("HTTP $code")
        } catch (e: Exception) {
            // This also catches an unreachable server, which the test finds in the log through the
            // text reportSession.
            ServiceLocator.loggerLazy.value.log(
                "[SupportPageRepository][reportSession] Can't report session",
                e
            )
        }
    }
}
