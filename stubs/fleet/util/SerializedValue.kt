// Stand-in for the launcher's utility library (fleet.util.openmap): a value kept as its JSON.
package fleet.util.openmap

import fleet.util.serialization.DataSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable(with = SerializedValue.Serializer::class)
data class SerializedValue(val json: JsonElement) {
  class Serializer : DataSerializer<SerializedValue, JsonElement>(JsonElement.serializer()) {
    override fun toData(value: SerializedValue): JsonElement = value.json
    override fun fromData(data: JsonElement): SerializedValue = SerializedValue(data)
  }
}
