/*
 * Case class pairing an Int id with a status from the nested enumeration and a list of message
 * strings.
 */
package oblatec.core.db.model

import oblatec.core.db.model.ResponseHeader.Status

case class ResponseHeader(id: Int,
                          status: Status.Value = Status.STAT_OK,
                          msg: List[String]) {
}

object ResponseHeader {
  object Status extends Enumeration {
    /**
     * OK has id 0 and every error status has a negative id.
     */
    val STAT_OK = Value(0, "OK")
    val STAT_DESERIALIZATION_ERROR = Value(-1, "DESERIALIZATION_ERROR")
    val STAT_INVALID_REQUEST = Value(-2, "INVALID_REQUEST")
    val STAT_OTHER_ERROR = Value(-3, "OTHER_ERROR")
  }
}
