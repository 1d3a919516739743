/*
 * Client data serialized as an os character and a creation_dates string map.
 */
package fleet.dock.connectors.fus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FusClientData(
  @SerialName("os")
  val osKey: Char,
  @SerialName("creation_dates")
  val creationDates: Map<String, String>,
)
