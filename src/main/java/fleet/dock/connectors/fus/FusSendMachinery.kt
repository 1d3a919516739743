package fleet.dock.connectors.fus

/**
 * Sends the collected usage statistics; the dock puts it into the context.
 */
interface FusSendMachinery
