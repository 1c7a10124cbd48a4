/*
 * Models a database response that carries a ResponseHeader and no payload.
 */
package oblatec.core.db.model

case class EmptyResponse(header: ResponseHeader)
