/*
 * Serializable data class pairing a key string with a version string.
 */
package fleet.dock.connectors.localStorage

import kotlinx.serialization.Serializable

@Serializable
private data class LSK(val key: String, val version: String)
