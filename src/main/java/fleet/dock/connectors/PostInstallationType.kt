/*
 * Serializable kinds of post-installation step; Required is the only one.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
enum class PostInstallationType {
  Required
}
