/*
 * Declares recorder ids, the base address for config downloads, and coroutine-context keys for
 * consent state flows, the reporting flag, send machinery and data provider; reportingEnabled
 * reads that flag from a context.
 */
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow

const val JBFusRecorderId = "FUS"
internal const val FltRecorderId = "FLT"
internal const val BaseConfigUrl = "https://resources.jetbrains.com/storage/fus/config/v4"

val MainFusAllowedStateFlow: DockContextElement.Key<MutableStateFlow<Boolean>> = DockContextElement.Key("fleet.fus.allowed.state.flow")
val AiFusAllowedStateFlow: DockContextElement.Key<MutableStateFlow<Boolean>> = DockContextElement.Key("fleet.fus.ai.allowed.state.flow")

/**
 * Throws IllegalStateException when no ReportingEnabled element is in the context, so a missing
 * flag fails instead of counting as false.
 */
fun reportingEnabled(coroutineContext: CoroutineContext): Boolean =
  checkNotNull(coroutineContext[ReportingEnabled]) { "Reporting is disabled. withFus() must be run within withReportingRestrictions()" }.value

val ReportingEnabled = DockContextElement.Key<Boolean>("fleet.enable.reporting")

val fusSendMachineryContextKey = DockContextElement.Key<FusSendMachinery>("fus/machinery")

val fusDataProviderContextKey = DockContextElement.Key<FusDataProvider>("fus/dataProvider")
