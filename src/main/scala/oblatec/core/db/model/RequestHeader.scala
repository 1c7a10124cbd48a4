/*
 * Case class holding one Int id, compared by value like any case class.
 */
package oblatec.core.db.model

case class RequestHeader(id: Int)
