// Stand-in for the sprouch CouchDB client library, which no registry serves: only the members that
// oblatec.core.persist calls, doing real CouchDB HTTP through the JDK's HTTP client.
package sprouch

import java.net.URI
import java.net.URLEncoder
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.Base64
import java.util.function.BiConsumer

import akka.actor.ActorSystem
import akka.util.Timeout
import scala.concurrent.{Future, Promise}
import spray.json._
import JsonProtocol._

case class Config(system: ActorSystem, hostName: String, port: Int, authentication: Option[(String, String)], timeout: Timeout)

/** A non-2xx answer: its HTTP status and body. */
case class ErrorResponse(status: Int, body: String)
class SprouchException(val error: ErrorResponse) extends Exception("CouchDB answered " + error.status + ": " + error.body)

object FeedOption extends Enumeration {
  val longpoll = Value
}

object ViewQueryFlag extends Enumeration {
  val inclusive_end = Value
}

case class RevedDocument[+A](id: String, rev: String, data: A)

case class Couch(config: Config) {
  implicit val ec = config.system.dispatcher
  private val http = HttpClient.newHttpClient()

  private[sprouch] def request(method: String, path: String, body: Option[JsValue] = None): Future[JsValue] = {
    val builder = HttpRequest.newBuilder(new URI("http://" + config.hostName + ":" + config.port + path))
      .timeout(java.time.Duration.ofMillis(config.timeout.duration.toMillis))
      .header("Content-Type", "application/json")
      .method(method, body.fold(HttpRequest.BodyPublishers.noBody())(b => HttpRequest.BodyPublishers.ofString(b.compactPrint)))
    config.authentication.foreach { case (user, password) =>
      builder.header("Authorization", "Basic " + Base64.getEncoder.encodeToString((user + ":" + password).getBytes("UTF-8")))
    }
    val promise = Promise[JsValue]()
    http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).whenComplete(new BiConsumer[HttpResponse[String], Throwable] {
      def accept(response: HttpResponse[String], err: Throwable): Unit =
        if (err != null) promise.failure(err)
        else if (response.statusCode / 100 != 2) promise.failure(new SprouchException(ErrorResponse(response.statusCode, response.body)))
        else promise.complete(scala.util.Try(JsonParser(response.body)))
    })
    promise.future
  }

  def getDb(name: String): Future[Database] =
    request("GET", Couch.dbPath(name)).map(info => new Database(this, name, Some(info.convertTo[DbInfo])))

  def createDb(name: String): Future[Database] =
    request("PUT", Couch.dbPath(name)).flatMap(_ => getDb(name))

  def deleteDb(name: String): Future[JsValue] = request("DELETE", Couch.dbPath(name))
}

object Couch {
  def encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
  def dbPath(name: String) = "/" + encode(name)
}

class Database(couch: Couch, val name: String, val dbInfo: Option[DbInfo]) {
  import couch.ec

  private val dbPath = Couch.dbPath(name)

  private def docPath(id: String) =
    dbPath + "/" + (if (id.startsWith("_design/")) "_design/" + Couch.encode(id.drop(8)) else Couch.encode(id))

  private def query(params: Seq[(String, Option[Any])]) =
    params.collect { case (k, Some(v)) => k + "=" + Couch.encode(v.toString) }.mkString("?", "&", "")

  /** Reads id and revision from a document (fields _id, _rev) or from a write's answer (id, rev). */
  private def reved[A](json: JsValue, prefix: String, data: A) = {
    val fields = json.asJsObject.fields
    RevedDocument(fields(prefix + "id").convertTo[String], fields(prefix + "rev").convertTo[String], data)
  }

  private def stored[A](answer: JsValue, data: A) = reved(answer, "", data)

  def getDoc[A: RootJsonFormat](id: String): Future[RevedDocument[A]] =
    couch.request("GET", docPath(id)).map(json => reved(json, "_", json.convertTo[A]))

  def createDoc[A: RootJsonFormat](data: A): Future[RevedDocument[A]] =
    couch.request("POST", dbPath, Some(data.toJson)).map(stored(_, data))

  def createDoc[A: RootJsonFormat](id: String, data: A): Future[RevedDocument[A]] =
    couch.request("PUT", docPath(id), Some(data.toJson)).map(stored(_, data))

  def updateDoc[A: RootJsonFormat](doc: RevedDocument[A]): Future[RevedDocument[A]] = {
    val body = JsObject(doc.data.toJson.asJsObject.fields + ("_rev" -> JsString(doc.rev)))
    couch.request("PUT", docPath(doc.id), Some(body)).map(stored(_, doc.data))
  }

  def deleteDoc[A](doc: RevedDocument[A]): Future[JsValue] =
    couch.request("DELETE", docPath(doc.id) + query(Seq("rev" -> Some(doc.rev))))

  def allDocs[A: JsonFormat](): Future[AllDocsResponse[A]] =
    couch.request("GET", dbPath + "/_all_docs?include_docs=true").map(_.convertTo[AllDocsResponse[A]])

  def changes[A](since: Option[Int], timeout: Option[Int], includeDocs: Option[Boolean],
                 feed: FeedOption.Value): Future[ChangesResponse[A]] =
    couch.request("GET", dbPath + "/_changes" + query(Seq("since" -> since, "timeout" -> timeout,
      "include_docs" -> includeDocs, "feed" -> Some(feed)))).map(_.convertTo[ChangesResponse[A]])

  def queryView[K: JsonFormat, V: JsonFormat](designDoc: String, viewName: String, flags: Set[ViewQueryFlag.Value],
                                              startkey: Option[K] = None, endkey: Option[K] = None): Future[ViewResponse[K, V]] =
    couch.request("GET", docPath("_design/" + designDoc) + "/_view/" + Couch.encode(viewName) + query(Seq(
      "inclusive_end" -> Some(flags.contains(ViewQueryFlag.inclusive_end)),
      "startkey" -> startkey.map(_.toJson.compactPrint), "endkey" -> endkey.map(_.toJson.compactPrint))))
      .map(_.convertTo[ViewResponse[K, V]])
}
