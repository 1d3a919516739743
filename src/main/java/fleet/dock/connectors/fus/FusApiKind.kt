/*
 * Each kind names a recorder and rewrites the product code, from which url and testUrl build JSON
 * config paths.
 */
package fleet.dock.connectors.fus

import kotlinx.serialization.Serializable

@Serializable
enum class FusApiKind(val productCode: (ProductCode) -> ProductCode, val recorderId: String, val metadataSuffix: String) {
  Main({ it }, FltRecorderId, "FLT"),
  Ai({ it }, "FLT_LLMC", "LLMC"),
  /**
   * Map replaces any given product code with MAP.
   */
  Map({ ProductCode("MAP") }, FltRecorderId, "MAP");

  fun url(c: ProductCode) = "$BaseConfigUrl/$recorderId/${productCode(c).value}.json"
  fun testUrl(c: ProductCode) = "$BaseConfigUrl/test/$recorderId/${productCode(c).value}.json"
}
