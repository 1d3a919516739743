package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.serialization.Serializable

/**
 * args defaults to paths, so data that sets only the deprecated paths still fills args, and code
 * reading args sees the same list.
 */
@Serializable
data class LocalWorkspaceParams(@Deprecated("pass paths using args instead")
                                val paths: List<String> = emptyList(),
                                val args: List<String> = paths,
                                val pwd: String? = null,
                                val skeleton: Skeleton? = null,
                                val openInWorkspaceId: String? = null) {
    companion object {
        internal val logger: KLogger = KLoggers.logger<LocalWorkspaceParams>()
        val Type: ShipType = ShipType("LOCAL")
        const val WORKSPACE_ID_PROPERTY_NAME: String = "fleet.workspace.id"
    }

    /**
     * kotlinx.serialization writes enum constants by name, so renaming a constant changes the
     * serialized form and breaks reading stored values.
     */
    @Serializable
    enum class ShipStartReason(val fullyAutomatic: Boolean?) {
        Console(true),
        DND(true),
        Restore(true),
        Protocol(null),
        OpenUrl(null),
        OpenFiles(null),
        OpenProject(null),
        New(true),
        UserAction(false),
        NewWindowAction(false),
        LastWindowClosed(false),
        NewAiTemplate(true),
        VcsClone(false);
    }
}
