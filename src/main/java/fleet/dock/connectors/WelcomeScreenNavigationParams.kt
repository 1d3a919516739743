/*
 * Serializable value pairing a welcome-screen item key with optional string parameters that
 * default to null.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable data class WelcomeScreenNavigationParams(val item: WelcomeScreenItemKey, val params: Map<String, String>? = null)
