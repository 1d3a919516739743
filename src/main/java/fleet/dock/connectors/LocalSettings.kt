package fleet.dock.connectors

import fleet.util.logging.KLoggers
import fleet.util.serialization.lenientJson
import kotlinx.serialization.json.JsonElement

data class LocalSettings(val map: Map<String, String>) {
  fun readLocalSetting(settingsKey: String): JsonElement? {
    // Missing key yields null; the stored string is parsed as JSON on every call.
    return map[settingsKey]?.let { lenientJson.parseToJsonElement(it) }
  }

  companion object {
    internal val logger = KLoggers.logger<LocalSettings>()
  }
}
