// Stand-in for the launcher's multiplatform shims (fleet.multiplatform.shims): on the JVM they hand
// on to kotlinx.coroutines.
package fleet.multiplatform.shims

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val Dispatchers.multiplatformIO: CoroutineDispatcher
  get() = IO

suspend fun <T> runInterruptible(context: CoroutineContext, block: () -> T): T = kotlinx.coroutines.runInterruptible(context, block)
