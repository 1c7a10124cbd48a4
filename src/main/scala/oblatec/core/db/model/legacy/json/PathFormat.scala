/*
 * Converts Path records to and from JSON with spray-json: states travel as lowercase strings, and
 * the whole Path is built from its twelve constructor fields using formats from TypesFormat and
 * EdgeFormat; the companion object lets callers import these implicits.
 */
package oblatec.core.db.model.legacy.json

import spray.json._
import oblatec.core.db.model.legacy.Path
import oblatec.core.db.types.json.TypesFormat

trait PathFormat extends DefaultJsonProtocol with TypesFormat with EdgeFormat {
  implicit object PathStateFormat extends JsonFormat[Path.State.Value] {
    def write(x: Path.State.Value) = JsString(x.toString)
    def read(value: JsValue) = value match {
      case JsString("scheduled") => Path.State.scheduled
      case JsString("active") => Path.State.active
      case JsString("ended") => Path.State.ended
      case JsString("canceled") => Path.State.canceled
      case JsString("conflict") => Path.State.conflict
      // A string outside the five names and a non-string value both raise a deserialization error.
      case JsString(x) => deserializationError("Got unknown state " + x)
      case _ => deserializationError("Got wrong type " + value.toString)
    }
  }
  /**
   * Needs Path.apply to take exactly twelve parameters, each with an implicit format in scope.
   */
  implicit val PathFormat : RootJsonFormat[Path] = jsonFormat12(Path.apply)
}

object PathFormat extends PathFormat
