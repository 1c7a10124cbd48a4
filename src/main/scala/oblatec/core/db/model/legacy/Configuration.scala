/*
 * Immutable record wrapping one integer field, lastUsedServiceId.
 */
package oblatec.core.db.model.legacy

case class SystemState(lastUsedServiceId: Int)
