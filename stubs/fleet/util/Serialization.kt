// Stand-in for the launcher's utility library (fleet.util.serialization, fleet.util.openmap): the
// JSON formats it shares and serializers that write a value through another serializable form.
package fleet.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

val defaultJson: Json = Json { ignoreUnknownKeys = true }

val lenientJson: Json = Json { ignoreUnknownKeys = true; isLenient = true }

/** Writes a T as its data form D. */
abstract class DataSerializer<T, D>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {
  override val descriptor = dataSerializer.descriptor

  abstract fun toData(value: T): D

  abstract fun fromData(data: D): T

  override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(dataSerializer, toData(value))

  override fun deserialize(decoder: Decoder): T = fromData(decoder.decodeSerializableValue(dataSerializer))
}
