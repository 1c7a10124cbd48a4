/*
 * Models a legacy edge between two string endpoints as plain case classes, with nested equipment,
 * capacity, capability and maintenance records. Edge carries no identifiers; makeIdAndRevVariant
 * turns it into EdgeWithIdAndRev by adding an id and revision and copying every other field
 * unchanged. Defaults give a new edge an empty capacity record, factory capabilities, weight 1 and
 * active state.
 */
package oblatec.core.db.model.legacy

import spray.json.JsObject
import oblatec.core.db.types.Timestamp

/**
 * Because edges, tags and maintenance hold Arrays, the generated equality compares those fields by
 * reference, so two edges with equal array contents are not equal.
 */
case class Edge(from: String,
                to: String,
                equipment: Equipment,
                capacity: Option[Capacity] = Some(Capacity()),
                active: Boolean = true,
                capabilities: Capabilities = Capabilities(true),
                description: String = "",
                edges: Array[String] = Array.empty,
                tags: Array[String] = Array.empty,
                weight: Int = 1,
                geo: Option[JsObject] = None,
                mapLocations: Option[JsObject] = None,
                maintenance: Option[Array[MaintenanceInterval]] = None) {
  /**
   * Passes fields by position in the order EdgeWithIdAndRev declares them, so reordering either
   * parameter list must keep both in step.
   */
  def makeIdAndRevVariant(id: String, rev: String): EdgeWithIdAndRev =
    EdgeWithIdAndRev(id, rev, from, to, equipment, capacity, active, capabilities, description, edges, tags, weight, geo, mapLocations, maintenance)
}

case class EdgeWithIdAndRev(_id: String,
                            _rev: String,
                            from: String,
                            to: String,
                            equipment: Equipment,
                            capacity: Option[Capacity] = Some(Capacity()),
                            active: Boolean = true,
                            capabilities: Capabilities = Capabilities(true),
                            description: String = "",
                            edges: Array[String] = Array.empty,
                            tags: Array[String] = Array.empty,
                            weight: Int = 1,
                            geo: Option[JsObject] = None,
                            mapLocations: Option[JsObject] = None,
                            maintenance: Option[Array[MaintenanceInterval]] = None)

case class Equipment(in: String, out: String)
case class Capacity(channels: Option[Vector[Int]] = None, bandwidth: Option[Bandwidth] = None)
case class Capabilities(factory: Boolean, includes: Option[Array[String]] = None, excludes: Option[Array[String]] = None)
case class Bandwidth(available: Double)
case class MaintenanceInterval(start: Timestamp, end: Timestamp, reason: String = "", user: String = "")
