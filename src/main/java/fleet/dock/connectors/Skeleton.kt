package fleet.dock.connectors

import kotlinx.serialization.Serializable

/**
 * The window layout a ship shows while it starts; carried through requests as it is.
 */
@Serializable
class Skeleton
