// Stand-in for the sprouch CouchDB client library, which no registry serves: the CouchDB answers
// that oblatec.core.persist reads, with their spray-json formats.
package sprouch

import spray.json._

object JsonProtocol extends DefaultJsonProtocol {
  case class DbInfo(committed_update_seq: Option[Int])
  case class Rev(rev: String)
  case class AllDocsRow[A](id: String, key: String, value: Rev, doc: A)
  case class AllDocsResponse[A](total_rows: Int, rows: List[AllDocsRow[A]])
  case class ChangeEntry(id: String, changes: List[Rev], deleted: Option[Boolean], doc: Option[JsObject])
  /** A names the document type the caller asked for; the documents come as JSON objects. */
  case class ChangesResponse[A](results: List[ChangeEntry], last_seq: Int)
  case class ViewRow[K, V](id: String, key: K, value: V)
  case class ViewResponse[K, V](rows: List[ViewRow[K, V]])

  implicit val dbInfoFormat = jsonFormat1(DbInfo)
  implicit val revFormat = jsonFormat1(Rev)
  implicit def allDocsRowFormat[A: JsonFormat] = jsonFormat4(AllDocsRow.apply[A])
  implicit def allDocsResponseFormat[A: JsonFormat] = jsonFormat2(AllDocsResponse.apply[A])
  implicit val changeEntryFormat = jsonFormat4(ChangeEntry)
  implicit def changesResponseFormat[A] = jsonFormat2(ChangesResponse.apply[A])
  implicit def viewRowFormat[K: JsonFormat, V: JsonFormat] = jsonFormat3(ViewRow.apply[K, V])
  implicit def viewResponseFormat[K: JsonFormat, V: JsonFormat] = jsonFormat1(ViewResponse.apply[K, V])
}
