// Stand-in for the launcher's tracing (fleet.reporting.shared.tracing): spans are not recorded,
// the body just runs.
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

inline fun <T> span(name: String, body: () -> T): T = body()

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
