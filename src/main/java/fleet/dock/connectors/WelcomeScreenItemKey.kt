/*
 * Serializable string key that names an item of the welcome screen.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
data class WelcomeScreenItemKey(val key: String)
