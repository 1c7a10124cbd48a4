package oblatec.core.db

import org.joda.time.DateTime

package object types {

  type Timestamp = DateTime
  // Builds a DateTime from a timestamp given in seconds
  object Timestamp extends Serializable {
    /**
     * Takes seconds, not millis: Timestamp(90) is 90000 ms, and the default 0 is the epoch.
     */
    def apply(timestamp : Long = 0) = new DateTime(timestamp * 1000)
  }

  type DocumentID = String

  type Int = scala.Int
  type String = java.lang.String
  type Boolean = scala.Boolean
}
