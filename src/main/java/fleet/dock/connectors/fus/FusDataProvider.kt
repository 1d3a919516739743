package fleet.dock.connectors.fus

/**
 * Provides the data that usage statistics report; the dock puts it into the context.
 */
interface FusDataProvider
