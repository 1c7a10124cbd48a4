/*
 * Immutable record linking a named feed to a named sink, with lists of start and end timestamps,
 * descriptive metadata and a four-value lifecycle state.
 */
package oblatec.core.db.model.legacy
import oblatec.core.db.types.{DocumentID, Timestamp}

/**
 * Only name, start, end and the four feed and sink strings are required; a default instance is
 * scheduled, schema version 1, type "p2p", timestamped by Timestamp() at construction.
 */
case class Connection (
                      name: String,
                      start: List[Timestamp],
                      end: List[Timestamp],
                      strFeed: String,
                      strFeedName: String,
                      strSink: String,
                      strSinkName: String, // name of sink data element
                      strJoin: String = "",
                      strUUID: String = "",
                      createdBy: String = "",
                      description: Option[String] = None,
                      humanReadableServiceId: String = "",
                      internalType: String = "p2p",
                      lastModifiedBy: String = "",
                      schemaVersion: Int = 1,
                      state: Connection.State.Value = Connection.State.scheduled,
                      tags: List[String] = Nil,
                      timestamp: Timestamp = Timestamp(),
                      tsprofile: DocumentID = ""
                      )

object Connection {
  object State extends Enumeration {
    /**
     * Enumeration ids follow declaration order, scheduled 0 to canceled 3, so reordering changes
     * them.
     */
    val scheduled, active, ended, canceled = Value
  }
}
