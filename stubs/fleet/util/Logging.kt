// Stand-in for the launcher's utility library (fleet.util.logging): loggers over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun debug(message: () -> String) = logger.log(Level.FINE, message)

  fun info(message: () -> String) = logger.log(Level.INFO, message)

  fun warn(t: Throwable?, message: () -> String) = logger.log(Level.WARNING, t, message)

  fun warn(t: Throwable?, message: String) = logger.log(Level.WARNING, message, t)
}

object KLoggers {
  inline fun <reified T : Any> logger(): KLogger = logger(T::class)

  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}
