/*
 * Reads settings.json from the configured config directory into a string map, and parses single
 * values as lenient JSON when they are asked for. A missing config path, a blank file, or any read
 * or parse failure yields empty settings; failures other than a missing file are logged.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.multiplatform.shims.multiplatformIO
import fleet.multiplatform.shims.runInterruptible
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import fleet.util.parseJsonSettings
import fleet.util.serialization.lenientJson
import io.ktor.utils.io.readText
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.JsonElement

data class LocalSettings(val map: Map<String, String>) {
  fun readLocalSetting(settingsKey: String): JsonElement? {
    // Parsing waits until lookup, so a malformed value throws here rather than at load, and an
    // unknown key gives null.
    return map[settingsKey]?.let { lenientJson.parseToJsonElement(it) }
  }

  companion object {
    internal val logger = KLoggers.logger<LocalSettings>()
  }
}

internal suspend fun readLocalSettings(paths: DockPaths): LocalSettings {
  return spannedScope("readLocalSettings") {
    catching {
      val preferencesPath = paths.getPath(CommonDockPathKeys.configPath)
      if (preferencesPath != null) {
        runInterruptible(Dispatchers.multiplatformIO) {
          SystemFileSystem.source(Path(preferencesPath, "settings.json")).buffered().readText()
        }.let {
          // Blank content counts as no settings and skips parsing.
          if (it.isBlank()) {
            emptyMap()
          }
          else {
            // A null result from parseJsonSettings also falls back to an empty map.
            parseJsonSettings(it)
          }
        } ?: emptyMap()
      }
      else {
        emptyMap()
      }
    }.onFailure {
      // a missing settings file is expected and not worth a warning
      if (it !is FileNotFoundException) {
        LocalSettings.logger.warn(it, "Couldn't read localSettings")
      }
    }.getOrDefault(emptyMap()).let {
      LocalSettings(it)
    }
  }
}
