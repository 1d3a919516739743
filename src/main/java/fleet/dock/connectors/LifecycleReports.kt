/*
 * Declares a counter event log group with app-opened and app-closed events that carry a duration
 * in milliseconds, with the opened event also carrying the application type. It also has a helper
 * that times a suspending block and passes the elapsed milliseconds to a callback.
 */
package fleet.dock.connectors

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import kotlin.time.TimeSource

object LifecycleReports {
  val EventGroup = EventLogGroup("fleet.lifecycle", 9, EventLogGroup.Type.COUNTER)

  @Serializable
  enum class AppType {
    Desktop, Server
  }

  private val DurationField = EventFields.Long("total_duration_ms", "duration in ms")
  private val AppTypeField = EventFields.Enum<AppType>("type", "application type")

  val AppOpenedEvent = EventGroup.registerEvent("app.opened", AppTypeField, DurationField)
  val AppClosedEvent = EventGroup.registerEvent("app.closed", DurationField)

  suspend fun timeMeasured(
    body: suspend CoroutineScope.() -> Unit,
    op: suspend (Long) -> Unit,
  ) {
    val startTime = TimeSource.Monotonic.markNow()
    try {
      coroutineScope(body)
    }
    finally {
      // This runs in finally, so the time is reported even when the body throws or is cancelled.
      op(startTime.elapsedNow().inWholeMilliseconds)
    }
  }
}
