package oblatec.core.db.model.legacy

import oblatec.core.db.model.legacy.Endpoint.Direction
import oblatec.core.db.types
import oblatec.core.db.types.{Int, String}

object Endpoint {

  object Direction extends Enumeration {
    /**
     * Enumeration numbers values in declaration order, so in is 0 and out is 1; reordering or
     * inserting values changes the ids of existing ones.
     */
    val in, out = Value
  }

}

/**
 * Default arguments are evaluated on every construction, so each Endpoint built without a
 * timestamp gets its own types.Timestamp(). An omitted description is Some(""), not None.
 */
case class Endpoint(
                     active: types.Boolean,
                     card: types.String,
                     chz: types.Int,
                     group: types.String,
                     ipx: types.String,
                     //todo make this list taggable?
                     levelw: types.Int,
                     name: types.String,
                     owner: types.String,
                     //make this enum
                     //todo make it lists and let alarm config define what to choose
                     present: types.Boolean,
                     sloty: types.Int,
                     strBimg: types.String = "",
                     tags: List[types.String] = List(),
                     io: Direction.Value = Direction.in,
                     description: Option[types.String] = Some(""),
                     timestamp: types.Timestamp = types.Timestamp(),
                     // list of positions on image
                     map: List[(String, Int, Int)] = List(("World", 1300, 1500)),
                     // list of positions on image
                     noshowmap: List[(String, Int, Int)] = List(("Globe", 1300, 1500))
                   ) {

}
