// Stand-in for the launcher's utility library (fleet.util.async): small coroutine helpers.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job

/** Runs [body] with this job and cancels the job once the body is done, however it ends. */
inline fun <T> Job.use(body: (Job) -> T): T =
  try {
    body(this)
  }
  finally {
    cancel()
  }

/** Like runCatching, but a cancellation is thrown on. */
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
