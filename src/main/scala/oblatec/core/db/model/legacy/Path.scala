/*
 * Serializable immutable path record in which every field has a default, so a bare Path() builds
 * one; its optional state takes values from the nested enumeration.
 */
package oblatec.core.db.model.legacy

case class Path(
    join: Boolean = false,
    mcast: Boolean = false,
    needprotect: Boolean = false,
    path: Seq[EdgeWithIdAndRev] = Seq(),
    spf: Seq[String] = Seq(), valid: Boolean = false,
    cluster: List[String] = List("me"),
    vector: List[String] = List("me"),
    vlan: Int = 1024,
    nonetwork: Option[Boolean] = None,
    stateMsg: Option[String] = Some(""),
    state: Option[Path.State.Value] = None) extends Serializable {
}

object Path{
  object State extends Enumeration {
    /**
     * Value ids follow declaration order, so scheduled is 0 and conflict is 4.
     */
    val scheduled, active, ended, canceled, conflict = Value
  }
}
