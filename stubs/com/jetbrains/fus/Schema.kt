// Stand-in for the usage-statistics schema library (com.jetbrains.fus.reporting.schema): an event
// group keeps the events registered in it, each with its fields.
package com.jetbrains.fus.reporting.schema

class EventLogGroup(val id: String, val version: Int, val type: Type) {
  enum class Type { COUNTER }

  val events: MutableList<EventId> = mutableListOf()

  fun registerEvent(eventId: String, field1: EventField<*>, description: String? = null): EventId =
    EventId(eventId, listOf(field1), description).also { events += it }

  fun registerEvent(eventId: String, field1: EventField<*>, field2: EventField<*>, description: String? = null): EventId =
    EventId(eventId, listOf(field1, field2), description).also { events += it }
}

class EventId(val eventId: String, val fields: List<EventField<*>>, val description: String?)

open class EventField<T>(val name: String, val description: String?)

class StringEventField(name: String, val regexp: String, description: String?) : EventField<String>(name, description)

object EventFields {
  fun Long(name: String, description: String? = null): EventField<Long> = EventField(name, description)

  inline fun <reified T : Enum<T>> Enum(name: String, description: String? = null): EventField<T> = EventField(name, description)

  fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringEventField =
    StringEventField(name, regexp, description)
}
