/*
 * Runs DocumentActor, SingleDocumentActor and PersistenceManager against an in-memory
 * pouchdb-server, started on a free loopback port from the stubs folder, with an admin account
 * created before the first test. The tests share the "paths" database and build on one another's
 * documents. For example, the view and GetAll checks expect p2 at vlan 5, p9 at vlan 10 and p6
 * deleted, so the tests must run in the order given. The helper http sends raw requests, used only
 * to poll the server and set up the admin.
 */
package oblatec.core.persist

import java.net.{HttpURLConnection, URL}
import java.nio.file.Files

import akka.actor.{ActorRef, ActorSystem, Props, Status}
import akka.pattern.ask
import akka.testkit.TestProbe
import oblatec.core.cli.TelnetClient
import oblatec.core.db.model.legacy.Path
import oblatec.core.db.model.legacy.json.PathFormat
import oblatec.core.persist.PersistenceManager._
import oblatec.core.test.{ActorSystemSpec, StopSystemAfterAll}
import scala.concurrent.duration._
import scala.util.Try
import spray.json._

/**
 * A one-actor list, just enough for the manager to return it.
 */
case class Actors(paths: ActorRef) extends DocumentActorList
class Manager(list: DocumentActorList) extends PersistenceManager { def documentActorList = list }

class DocumentActorSpec extends ActorSystemSpec(ActorSystem("persist")) with StopSystemAfterAll {
  implicit val pathFormat = PathFormat.PathFormat

  /**
   * The admin credentials in config match the admin that beforeAll creates on this port.
   */
  val port = TelnetClient.freePort()
  val config = SprouchConfig("admin", "secret", "127.0.0.1", port)
  var server: Process = _

  /**
   * Returns only the status code; a body is written only when it is not empty, so GET requests
   * send none.
   */
  def http(method: String, path: String, body: String = ""): Int = {
    val connection = new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    if (body.nonEmpty) { connection.setDoOutput(true); connection.getOutputStream.write(body.getBytes("UTF-8")) }
    connection.getResponseCode
  }

  override def beforeAll(): Unit = {
    super.beforeAll()
    server = new ProcessBuilder(new java.io.File("stubs/couchdb/node_modules/.bin/pouchdb-server").getAbsolutePath,
      "--in-memory", "--host", "127.0.0.1", "--port", port.toString)
      .directory(Files.createTempDirectory("pouchdb").toFile).inheritIO().start()
    // Polls up to 150 times at 200 ms, about 30 seconds, until the server answers; find stops at
    // the first success.
    Iterator.continually { Thread.sleep(200); Try(http("GET", "/")) }.take(150).find(_.isSuccess)
    // Creating this admin makes the server require the credentials that config carries.
    http("PUT", "/_config/admins/admin", "\"secret\"") shouldBe 200
  }

  override def afterAll(): Unit = { super.afterAll(); server.destroy() }

  /**
   * Each call creates a new actor, so the three messages in the scratch test go to three different
   * actors.
   */
  def documentActor(db: String) = system.actorOf(Props(new DocumentActor[Path](db, config)))
  def stored(reply: Any) = reply match { case DocumentStored(_, id, rev) => (id, rev) }

  /**
   * Lazy, so the database is created on first use; the expectMsg inside runs within whichever test
   * first touches paths.
   */
  lazy val paths = { val a = documentActor("paths"); a ! CreateDatabase(); expectMsg(Connected("paths")); a }
  /**
   * A second actor on the same database, used as another writer.
   */
  lazy val other = { val a = documentActor("paths"); a ! Connect(); expectMsg(Connected("paths")); a }

  describe("A DocumentActor against a CouchDB-compatible server") {
    it("creates, connects to and destroys databases") {
      documentActor("scratch") ! CreateDatabase()
      expectMsg(Connected("scratch"))
      documentActor("scratch") ! DestroyDatabase()
      expectMsg(OperationDone())
      documentActor("scratch") ! Connect()
      // After the database is destroyed, Connect fails with a Status.Failure reply.
      expectMsgType[Status.Failure]
    }

    it("creates, saves and gets paths") {
      paths ! Create(Path(vlan = 1))
      val (id, _) = stored(expectMsgType[DocumentStored[Path]])
      id should not be empty
      // Without an id the server chooses one; with Some("p2") the document is stored under that
      // id.
      paths ! Create(Path(vlan = 2), Some("p2"))
      stored(expectMsgType[DocumentStored[Path]])._1 shouldBe "p2"
      paths ! Save(Path(vlan = 3), "p2")
      expectMsgType[DocumentStored[Path]].doc shouldBe Path(vlan = 3)
      paths ! Get("p2")
      // vlan is the ninth field of Path, so the pattern checks that p2 now holds vlan 3.
      expectMsgType[DocumentFetched[Path]] should matchPattern { case DocumentFetched(Path(_, _, _, _, _, _, _, _, 3, _, _, _), "p2", _) => }
      paths ! Get(id)
      expectMsgType[DocumentFetched[Path]].doc shouldBe Path(vlan = 1)
      paths ! Get("nope")
      expectMsg(DocumentMissing("nope"))
    }

    it("saves over another writer's change and rejects other classes") {
      other ! Save(Path(vlan = 4), "p2")
      expectMsgType[DocumentStored[Path]]
      // paths has not seen the revision that other wrote, yet its Save still succeeds, and the
      // last write wins.
      paths ! Save(Path(vlan = 5), "p2")
      expectMsgType[DocumentStored[Path]].doc shouldBe Path(vlan = 5)
      other ! Get("p2")
      expectMsgType[DocumentFetched[Path]].doc shouldBe Path(vlan = 5)
      // Anything that is not a Path is answered with DocumentTypeError, for both Save and Create.
      paths ! Save("text", "p2")
      expectMsg(DocumentTypeError("text"))
      paths ! Create("text")
      expectMsg(DocumentTypeError("text"))
    }

    it("finishes a save that a Disconnect overtakes and saves again once reconnected") {
      paths ! Save(Path(vlan = 9), "p9")
      paths ! Disconnect()
      // The save sent before Disconnect is still answered.
      expectMsgType[DocumentStored[Path]].doc shouldBe Path(vlan = 9)
      paths ! Connect()
      expectMsg(Connected("paths"))
      paths ! Save(Path(vlan = 10), "p9")
      expectMsgType[DocumentStored[Path]].doc shouldBe Path(vlan = 10)
    }

    it("tells subscribers of later saves and deletes") {
      val subscriber = TestProbe()
      subscriber.send(paths, Subscribe())
      paths ! Save(Path(vlan = 6), "p6")
      val (_, rev) = stored(expectMsgType[DocumentStored[Path]])
      // fishForMessage skips unrelated change events, such as those of earlier tests, until the
      // update for p6 arrives.
      subscriber.fishForMessage(30.seconds) { case EventUpdated(doc, "p6", _) => doc == Path(vlan = 6); case _ => false }
      // Delete needs the revision returned by the save.
      paths ! Delete(Path(vlan = 6), "p6", rev)
      expectMsg(OperationDone())
      // The delete event carries the document class name, not the document.
      subscriber.fishForMessage(30.seconds) { case EventDeleted("p6", _, cls) => cls == classOf[Path].getName; case _ => false }
      subscriber.send(paths, UnSubscribe())
    }

    it("creates a design document and queries its view") {
      // The view emits each document's vlan as its key, skipping documents without one, such as
      // the design document itself.
      val design = """{"views": {"by_vlan": {"map": "function(doc) { if (doc.vlan) emit(doc.vlan, null); }"}}}""".parseJson.asJsObject
      paths ! CreateAny(design, Some("_design/paths"))
      stored(expectMsgType[DocumentStored[JsObject]])._1 shouldBe "_design/paths"
      paths ! QueryView("paths", "by_vlan", Some(JsNumber(2)), Some(JsNumber(5)))
      val response = expectMsgType[ViewResponse](30.seconds)
      // Keys from 2 to 5 leave only p2 at 5: the first document has 1, p9 has 10 and p6 is
      // deleted.
      response.result.rows.map(_.key) shouldBe List(JsNumber(5))
      response.result.rows.map(_.id) shouldBe List("p2")
    }

    it("gets all documents but design documents") {
      paths ! GetAll()
      val all = expectMsgType[AllDocumentsFetched[Path]]
      // The first created document, p2 and p9 remain; p6 is deleted and the design document is
      // left out.
      all.docs.map(_.doc.vlan).sorted shouldBe List(1, 5, 10)
      all.docClass shouldBe classOf[Path].getName
    }

    it("keeps a single document under its fixed id") {
      // Every operation of this actor works on the one id "settings" in the paths database.
      val single = system.actorOf(Props(new SingleDocumentActor[Path]("paths", config, "settings")))
      single ! Connect()
      expectMsg(Connected("paths"))
      single ! CreateSingle(Path(vlan = 7))
      stored(expectMsgType[DocumentStored[Path]])._1 shouldBe "settings"
      single ! SaveSingle(Path(vlan = 8))
      expectMsgType[DocumentStored[Path]]
      single ! GetSingle()
      expectMsgType[DocumentFetched[Path]] should matchPattern { case DocumentFetched(_, "settings", _) => }
      single ! GetSingle()
      expectMsgType[DocumentFetched[Path]].doc shouldBe Path(vlan = 8)
    }
  }

  describe("A PersistenceManager") {
    it("answers its document actors") {
      val list = Actors(paths)
      (system.actorOf(Props(new Manager(list))) ? GetDocumentActors())(3.seconds).futureValue shouldBe list
    }
  }
}
