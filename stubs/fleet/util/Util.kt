// Stand-in for the launcher's utility library (fleet.util): ids, the running OS and settings parsing.
package fleet.util

import fleet.util.serialization.lenientJson
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject

@Serializable
@JvmInline
value class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
    fun fromString(id: String): UID = UID(id)
  }
}

class Os(val type: Type) {
  enum class Type { Windows, MacOS, Linux, Unknown }

  companion object {
    val INSTANCE: Os = System.getProperty("os.name").lowercase().let { name ->
      Os(when {
        name.startsWith("windows") -> Type.Windows
        name.startsWith("mac") -> Type.MacOS
        name.contains("linux") -> Type.Linux
        else -> Type.Unknown
      })
    }
  }
}

/** A settings file's JSON object as key -> JSON text of the value. */
fun parseJsonSettings(text: String): Map<String, String> =
  lenientJson.parseToJsonElement(text).jsonObject.mapValues { it.value.toString() }
