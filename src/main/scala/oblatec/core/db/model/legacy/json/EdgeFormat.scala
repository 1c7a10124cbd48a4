/*
 * Defines spray-json formats for the legacy edge model, with each case class read and written as a
 * JSON object through its apply constructor.
 */
package oblatec.core.db.model.legacy.json

import spray.json.DefaultJsonProtocol
import oblatec.core.db.types.json.TypesFormat
import oblatec.core.db.model.legacy.{EdgeWithIdAndRev, Edge, Equipment, MaintenanceInterval, Capacity, Bandwidth, Capabilities}

trait EdgeFormat extends DefaultJsonProtocol with TypesFormat {
  implicit val CapabilitiesFormat = jsonFormat3(Capabilities.apply)
  implicit val BandwidthFormat = jsonFormat1(Bandwidth.apply)
  implicit val CapacityFormat = jsonFormat2(Capacity.apply)
  implicit val EquipmentFormat = jsonFormat2(Equipment.apply)
  implicit val MaintenanceIntervalFormat = jsonFormat4(MaintenanceInterval.apply)
  implicit val EdgeFormat = jsonFormat13(Edge.apply)
  /**
   * The arity is the constructor's parameter count, so this takes two more fields than Edge.
   */
  implicit val EdgeWithIdAndRevFormat = jsonFormat15(EdgeWithIdAndRev.apply)
}

/**
 * Lets callers import EdgeFormat._ instead of mixing in the trait.
 */
object EdgeFormat extends EdgeFormat
