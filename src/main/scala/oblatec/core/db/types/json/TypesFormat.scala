package oblatec.core.db.types.json

import spray.json._
import oblatec.core.db.types.Timestamp

trait TypesFormat {
  /**
   * A Timestamp is written as whole seconds since the epoch and read back through Timestamp(seconds).
   */
  implicit object TimestampFormat extends JsonFormat[Timestamp] {
    def write(t: Timestamp) = JsNumber(t.getMillis / 1000)
    def read(value: JsValue) = value match {
      case JsNumber(seconds) => Timestamp(seconds.toLong)
      case _ => deserializationError("Expected a timestamp in seconds, got " + value)
    }
  }
}
