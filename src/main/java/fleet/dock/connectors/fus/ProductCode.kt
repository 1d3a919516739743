/*
 * Wraps a string product code in its own value type.
 */
package fleet.dock.connectors.fus

data class ProductCode(val value: String)
