package fleet.dock.connectors.fus

import kotlinx.serialization.Serializable

@Serializable
enum class FusApiKind(val productCode: (ProductCode) -> ProductCode, val recorderId: String, val metadataSuffix: String) {
  Main({ it }, "FLT", "FLT"),
  Ai({ it }, "FLT_LLMC", "LLMC"),
  /**
   * Map ignores the caller's product code and always fetches the MAP config; Main and Ai pass the
   * given code through.
   */
  Map({ ProductCode("MAP") }, "FLT", "MAP");

  fun url(c: ProductCode) = "https://resources.jetbrains.com/storage/fus/config/v4/$recorderId/${productCode(c).value}.json"
  fun testUrl(c: ProductCode) = "https://resources.jetbrains.com/storage/fus/config/v4/test/$recorderId/${productCode(c).value}.json"
}
