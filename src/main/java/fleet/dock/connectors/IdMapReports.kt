/*
 * Declares a counter event group at version 4 with one pair event that reports two machine ids
 * side by side.
 */
package fleet.dock.connectors

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup

object IdMapReports {

  val EventGroup = EventLogGroup(
    id = "map.fleet.fus",
    version = 4,
    type = EventLogGroup.Type.COUNTER
  )

  /**
   * Both id fields accept only 40 to 64 hexadecimal characters or the literal undefined, so a
   * 39-character hex string fails.
   */
  private val MachineIdFltField = EventFields.StringValidatedByInlineRegexp(
    "machine_id_flt",
    "([0-9A-Fa-f]{40,64})|undefined",
    "Fleet machine_id, not salted (will not match with machine ids from Fleet events, those are additionally salted on server)"
  )

  private val MachineIdFusField = EventFields.StringValidatedByInlineRegexp(
    "machine_id_fus",
    "([0-9A-Fa-f]{40,64})|undefined",
    "FUS machine_id, not salted (should match with ids sent by other products)"
  )

  /**
   * The fields are passed in order: the Fleet id first, then the FUS id.
   */
  val Report = EventGroup.registerEvent(
    "pair",
    MachineIdFltField,
    MachineIdFusField,
    "Pair (id_flt, id_fus). For now, use id_flt from ids, not from the pair",
  )
}
