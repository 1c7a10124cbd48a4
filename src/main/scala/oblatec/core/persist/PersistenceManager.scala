/*
 * Links actors to a CouchDB database through the sprouch client. DocumentActor starts in waitForDb
 * and answers Connect or CreateDatabase by opening the database. The Database value then comes
 * back to the actor as a message and switches it to active. In that state it serves reads, view
 * queries, creates and deletes, runs one save at a time through a queue, and longpolls the changes
 * feed on each Maintenance tick while subscribers exist. Callbacks that must touch cached state
 * send their result back to self, keeping the requester as sender, so the revisions map and flags
 * change only inside the message handler. SingleDocumentActor fixes one document id, and the
 * companion object holds the message types.
 */
package oblatec.core.persist

import akka.actor._
import sprouch._
import spray.json._
import spray.json.DefaultJsonProtocol._
import scala.collection.mutable.Queue
import scala.reflect._
import scala.util.{Failure, Success}

/**
 * The type of value that PersistenceManager sends back for GetDocumentActors.
 */
abstract class DocumentActorList
/**
 * Answers only GetDocumentActors, with whatever list the subclass supplies; any other message
 * matches no case.
 */
abstract class PersistenceManager extends Actor {
  def documentActorList: DocumentActorList
  override def receive = {
    case PersistenceManager.GetDocumentActors() =>
      sender ! documentActorList
  }
}

/**
 * The user and password are always passed to the client as an authentication pair. Host and port
 * default to a local CouchDB on its usual port.
 */
case class SprouchConfig(dbuser: String, dbpassword: String, hostName: String = "localHost", port: Int = 5984)
/**
 * An actor that manages a single document type.
 * @param dbname the database to connect to.
 * @param sprouchconfig information needed to create the database client.
 */
class DocumentActor[A : ClassTag](val dbname: String, val sprouchconfig: SprouchConfig)(implicit format: RootJsonFormat[A]) extends Actor {
  import PersistenceManager._
  import context._

  /**
   * The ClassTag lets the erased patterns such as doc: A really test the runtime class. Its
   * toString also tags messages whose type parameter cannot be checked at runtime.
   */
  val classinfo = implicitly[ClassTag[A]]

  def documentClassName = classinfo.toString
  /**
   * Used in the guard on AllDocumentsFetched. That message is erased, so only this string tells
   * one document class from another.
   */
  val DocumentClassName = classinfo.toString
  val log = akka.event.Logging(context.system, "DA(" + DocumentClassName + ")")

  log.debug("Creating DocumentActor for class " + classinfo.toString)

  // create sprouch client
  val couchconfig = sprouch.Config(
    system = context.system,
    hostName = sprouchconfig.hostName,
    port = sprouchconfig.port,
    authentication = Some(sprouchconfig.dbuser -> sprouchconfig.dbpassword),
    timeout = akka.util.Timeout(60, concurrent.duration.SECONDS)
  )
  /**
   * Built once per actor instance; every request made through it shares the 60-second timeout.
   */
  val couch = sprouch.Couch(couchconfig)
  // My "subscribers" - listeners for various domain events.
  // Changes to the database are sent to all my subscribers.
  var changeSubscribers = Set[ActorRef]()

  /**
   * Sequence from which the changes feed is read. It starts at the database's committed update
   * sequence, so changes made before connecting are never reported. Each ChangeResult advances it.
   */
  var last_seq: Int = 0
  /**
   * Guards against more than one longpoll at a time; getChanges sets it and the result or error
   * messages clear it.
   */
  var pendingChangeRequest = false
  /**
   * Stays None until the Database message arrives in waitForDb; accessDb reads it.
   */
  var db_connection : Option[Database] = None
  /**
   * Cache of document id to latest known revision. Fetches, stores and save completions add to it;
   * deletions and change-feed deletions remove entries. It decides whether a save updates or first
   * looks up the document.
   */
  var revisions = Map[String, String]()

  var saveInProgress = false
  /**
   * Saves waiting for the current one to finish, each kept with its original sender so the reply
   * goes to the right actor.
   */
  val pendingSaveRequests = Queue[(_Save[A], ActorRef)]()

  val sys = context.system
  import concurrent.duration._
  import sys.dispatcher
  /**
   * Sends Maintenance to self every second, starting after one second; postStop cancels it.
   */
  val tickSubscription = sys.scheduler.schedule(1.second, 1.seconds, self, Maintenance())
  override def postStop(): Unit = tickSubscription.cancel()

  // Makes waitForDb the starting behaviour, so the catch-all receive below is not what handles
  // incoming messages.
  context.become(waitForDb)

  override def receive = { case _ => }

  /**
   * Runs f only while a connection is held. Otherwise it logs and sends Disconnect to self, which
   * in active drops back to waitForDb. The caller gets no reply in that case.
   */
  def accessDb(f: Database => Unit) : Unit = db_connection match {
    case Some(dbclient) => f(dbclient)
    case None =>
      log.error("Database not connected!")
      self ! Disconnect()
  }

  /**
   * Processes messages when we aren't connected to couchdb.
   */
  def waitForDb : Receive = {
    // Ticks are ignored while disconnected, so no changes are polled.
    case Maintenance() =>
    // A poll that was in flight at Disconnect ends here; its changes are fetched again once
    // active, since last_seq did not advance.
    case ChangeResult(_) | ChangeError(_) =>
      pendingChangeRequest = false
    // Saves accepted while active are finished, so their senders get an answer and the save lock
    // is released.
    case m @ (_: _Save[_] | _: _SaveCompleted) =>
      // Runs the active handler for these two messages. A fresh Save arriving in this state
      // matches no case here.
      active(m)
    case Connect() =>
      val future = couch.getDb(dbname)
      val dest = sender
      future.onComplete {
        case Success(db) =>
          log.info("Database "+dbname+" connected/created" + " - last seq")
          // The Database goes through self so that db_connection is set and the state changes on
          // the actor's own thread, not in the future callback. It is queued before Connected is
          // answered, so requests sent after Connected find the actor active.
          self ! db
          dest ! Connected(dbname)
        case Failure(err) =>
          log.error("Database connect failed (db="+dbname+"): " + err.toString)
          dest ! Status.Failure(err)
      }
    case CreateDatabase(force) =>
      // Any failure to open the database falls back to creating it. The force flag does not change
      // this path.
      val future = couch.getDb(dbname) recoverWith { case _ => couch.createDb(dbname)}
      val dest = sender
      future.onComplete {
        case Success(db) =>
          log.info("Database "+dbname+" connected/created")
          // Same ordering as Connect: the Database message is queued to self before the requester
          // hears Connected.
          self ! db
          dest ! Connected(dbname)
        case Failure(err) =>
          log.error("Database creation failed: " + err.toString)
          dest ! Status.Failure(err)
      }
    // Handled only while disconnected; the actor stays in waitForDb afterwards.
    case DestroyDatabase() =>
      val dest = sender
      couch.deleteDb(dbname).onComplete {
        case Success(x) =>
          log.info("Database "+dbname+" destroyed")
          dest ! OperationDone()
        case Failure(err) =>
          log.error("Database "+dbname+" destroy failed: " + err.toString)
          dest ! Status.Failure(err)
      }
    case db : Database =>
      db_connection = Some(db)
      // For example, a committed update sequence of 42 makes the first longpoll ask for changes
      // after 42. A missing dbInfo or sequence starts from 0.
      last_seq = db.dbInfo match {
        case Some(info) => info.committed_update_seq.getOrElse(0)
        case None => 0
      }
      log.info("Switch to active state - last seq = " + last_seq)
      become(active)
  }

  /**
   * Only one longpoll request is in flight at a time. The flag is cleared when the result or the
   * error reaches the actor, so the next Maintenance tick can issue another.
   */
  def getChanges : Unit = if (!pendingChangeRequest) accessDb { db =>
    pendingChangeRequest = true
    // The result never touches state here; it comes back as ChangeResult or ChangeError and is
    // handled in active.
    db.changes[JsObject](Some(last_seq), Some(20000), Some(true), FeedOption.longpoll).onComplete {
      case Success(response) =>
        self ! ChangeResult(response)
      case Failure(err) =>
        log.error("Subscribe failed: " + err.toString)
        self ! ChangeError(err)
    }
  }

  /**
   * Connected behaviour. SingleDocumentActor overrides this def, so become(active) in waitForDb
   * picks up the subclass version.
   */
  def active : Receive = {
    /*
    *************************************************************
    * Management of listeners
    *************************************************************
     */
    case Subscribe() =>
      log.debug("Subscribe to changes!")
      // Subscribers are a Set, so subscribing twice has no extra effect; UnSubscribe removes the
      // sender whatever the count.
      changeSubscribers += sender
    case UnSubscribe() =>
      changeSubscribers -= sender

    /*
    *************************************************************
    * Process result from http "subscribe" request to couch.
    *************************************************************
     */
    case ChangeResult(res) =>
      pendingChangeRequest = false
      log.debug("Got document change info - " + res.results.size + " documents updated")
      // Advanced before the entries are processed, so an entry that fails to convert is dropped
      // and not fetched again.
      last_seq = res.last_seq
      // process updated documents.
      val updatedDocs = res.results.flatMap[EventUpdated[A],Seq[EventUpdated[A]]] { e =>
        // Deleted entries and ids starting with an underscore (CouchDB design and local documents)
        // produce no update. The revision is taken from the first entry in changes.
        if (e.deleted.getOrElse(false) || e.id.startsWith("_")) {
          None
        } else {
          e.doc match {
            case Some(doc) =>
              try {
                val a = doc.convertTo[A]
                Some(EventUpdated(a, e.id, e.changes.head.rev))
              } catch {
                case e: Throwable =>
                  log.error("Subsc. conversion failed: " + e.toString)
                  None
              }
            case None =>
              log.error("No doc found in subsc. response!")
              None
          }
        }
      }
      // process deleted documents.
      val deletedDocIds = (res.results.flatMap[(String,String),Seq[(String,String)]] { e=>
        // Picks out the deletions, again skipping underscore ids. The events carry only id,
        // revision and class name, since there is no document.
        if (e.deleted.getOrElse(false) && !e.id.startsWith("_")) {
          Some((e.id, e.changes.head.rev))
        } else {
          None
        }

      })
      // Within one batch all deletions reach subscribers before any update. For example, if a is
      // updated and b deleted, subscribers get EventDeleted for b, then EventUpdated for a.
      deletedDocIds.foreach { case (id, rev) =>
        val v = makeEventDeleted(id, rev)
        revisions -= id
        changeSubscribers.foreach( _ ! v )
      }

      // send notifications to subscribers
      updatedDocs.foreach ( doc =>
        changeSubscribers.foreach( _ ! doc )
      )
    // Only the flag is cleared; the next tick polls again from the same last_seq.
    case ChangeError(err) =>
      pendingChangeRequest = false

    /*
    *************************************************************
    * Maintenance. Occurs every second when in the "active" state.
    * Issue another longpoll request to the database if there
    * are listeners registered.
    *************************************************************
     */
    case Maintenance() =>
      log.debug("Maintencance. " + changeSubscribers.size + " subscribers")
      // Polling happens only while at least one subscriber is registered.
      if (changeSubscribers.size > 0 ) {
        // longpoll couch for new changes
        getChanges
      }

    /*
    *************************************************************
    * Handle requests for database connect/disconnect.
    * If called when connected:
    *   + Connect (re-connect) will return the db information again.
    *   + CreateDatabase will return the database information
    *   + Disconnect will change state to wait for database
    *************************************************************
     */
    case Connect() =>
      // Replies at once without contacting the database.
      sender ! Connected(dbname)
    case CreateDatabase(force) =>
      sender ! Connected(dbname)
    // Ticks are ignored from now on. Messages that only active handles stop matching.
    case Disconnect() =>
      log.debug("Switching to waitForDb state; got Disconnect")
      become(waitForDb)

    /*
    *************************************************************
    * Get / View requests.
    *************************************************************
     */
    case Get(id: String) =>
      // The fetched document goes through self with the requester as sender. The DocumentFetched
      // case then caches its revision and forwards it to the requester.
      accessDb { db =>
        val dest = sender
        db.getDoc[A](id).onComplete {
          case Success(ok) =>
            log.info("Document found")
            self.tell(DocumentFetched(ok.data, ok.id, ok.rev), dest)
          case Failure(err) =>
            log.info("Document not found: " + err.toString)
            dest ! DocumentMissing(id)
        }
      }
    case GetAll() =>
      accessDb { db =>
        val dest = sender
        // Rows with underscore ids or that fail conversion are left out, so the logged total_rows
        // can be larger than the list. The row key is used as the id.
        db.allDocs[JsObject]().onComplete {
          case Success(ok) =>
            val list = ok.rows.map { row =>
              try {
                if (row.id.startsWith("_")) {
                  None
                } else {
                  Some(DocumentFetched(row.doc.convertTo[A], row.key, row.value.rev))
                }
              } catch {
                case e: Throwable =>
                  log.error("Couldn't create object - " + e.toString)
                  None
              }
            }.flatten[DocumentFetched[A]]
            log.info(ok.total_rows.toString + " documents found")
            self.tell(makeAllDocumentsFetched(list), dest)
          case Failure(err) =>
            log.info("Document not found: " + err.toString)
            dest ! Status.Failure(err)
        }
      }
    case QueryView(designDoc, viewName, rstartkey, rendkey) =>
      accessDb { db =>
        val dest = sender
        // Uses inclusive_end. The reply goes straight to the requester, and no revisions are
        // cached from view results.
        db.queryView[spray.json.JsValue,spray.json.JsValue](designDoc, viewName, Set(ViewQueryFlag.inclusive_end), startkey = rstartkey, endkey = rendkey).onComplete {
          case Success(res) =>
            dest ! ViewResponse(designDoc,viewName,res)
          case Failure(err) =>
            log.info("View not found: " + err.toString)
            dest ! Status.Failure(err)
        }
      }

    /*
     *************************************************************
     * Update revision cache based on responses from previous
     * communications with the database.
     *************************************************************
     */
    case adocs: AllDocumentsFetched[A] if adocs.docClass == DocumentClassName =>
      // Caches every id and revision in the list, then forwards it. The sender here is the
      // original requester, set by tell in GetAll.
      revisions ++= adocs.docs.map { d => d.id -> d.rev }
      sender ! adocs
    case fetched@DocumentStored(doc: A, id, rev) =>
      // Reached through tell from the create path; stores from CreateAny go straight to the
      // requester and are not cached.
      revisions += (id -> rev)
      sender ! fetched
    case fetched@DocumentFetched(doc: A, id, rev) =>
      revisions += (id -> rev)
      sender ! fetched

    /*
     *************************************************************
     * Document save
     *************************************************************
     */
    case Save(doc: A, id) =>
      // Enforces one save at a time. For example, if Save A and Save B arrive together, A becomes
      // a _Save to self and B waits in the queue. When A's _SaveCompleted arrives, B's _Save is
      // sent with B's sender.
      if (saveInProgress) {
        pendingSaveRequests.enqueue((_Save(doc, id),sender))
      } else {
        saveInProgress = true
        self.tell(_Save(doc, id), sender)
      }
    // Must follow the typed case above, since any mismatched document class lands here and gets a
    // DocumentTypeError.
    case Save(doc: AnyRef, _) =>
      log.error("Ignored save of document with class " + doc.getClass.getName + " - expected " + classinfo.toString)
      sender ! DocumentTypeError(doc)
    case _Save(doc: A, id, rev, clearCachedRevision) =>
      accessDb { db =>
        // An explicit revision overrides the cache. clearCachedRevision with an empty revision
        // forces a fresh lookup below.
        if (!rev.isEmpty)
          revisions += (id -> rev)
        else if (clearCachedRevision)
          revisions -= id
        val dest = sender
        // A cached revision means update. On 409 or 404 the save retries with a cleared cache: for
        // example, cached 1-a against a stored 2-b gives a conflict, then getDoc yields 2-b, and a
        // _Save with 2-b updates. Without a cached revision, getDoc finds the current one, or a
        // 404 leads to createDoc with this id. These retries bypass Save, so saveInProgress stays
        // set and other saves keep waiting.
        revisions.get(id) match {
          case Some(currentRev) =>
            val rd = RevedDocument(id, currentRev, doc)
            db.updateDoc(rd).onComplete {
              case Success(ok) =>
                self.tell(_SaveCompleted(ok.data, ok.id, ok.rev), dest)
              case Failure(err) =>
                err match {
                  case e: sprouch.SprouchException if e.error.status == HTTP_CONFLICT || e.error.status == HTTP_NOT_FOUND =>
                    log.warning("Got save error " + e.error.status + " - retry")
                    self.tell(_Save(doc, id, "", true), dest)
                  case _ =>
                    log.error("Document save failed (1): " + err.toString)
                    self.tell(_SaveCompleted(err, id, ""), dest)
                }
            }
          case None =>
            db.getDoc[A](id).onComplete {
              case Success(ok) =>
                self.tell(_Save(doc, id, ok.rev), dest)
              case Failure(err) =>
                err match {
                  case e: sprouch.SprouchException if e.error.status == HTTP_NOT_FOUND =>
                    db.createDoc(id, doc).onComplete {
                      case Success(ok) =>
                        self.tell(_SaveCompleted(ok.data, ok.id, ok.rev), dest)
                      case Failure(err) =>
                        log.error("Document create failed: " + err.toString)
                        self.tell(_SaveCompleted(err, id, ""), dest)
                    }
                  case _ =>
                    log.error("Document save failed (2): " + err.toString)
                    self.tell(_SaveCompleted(err, id, ""), dest)
                }
            }
        }
      }

    case _SaveCompleted(result: AnyRef, id: String, rev: String) =>
      // A stored document of type A is cached and answered as DocumentStored; a Throwable becomes
      // Status.Failure.
      result match {
        case doc : A =>
          revisions += (id -> rev)
          sender ! DocumentStored(doc, id, rev)
        case err: Throwable =>
          sender ! Status.Failure(err)
      }
      // Hands the lock to the next queued save, or releases it when none is waiting.
      if (pendingSaveRequests.isEmpty) {
        saveInProgress = false
      } else {
        val (next, nextSender) = pendingSaveRequests.dequeue
        self.tell(next, nextSender)
      }

    /*
     *************************************************************
     * Document creation
     *************************************************************
     */
    case Create(doc: A, id: Option[String]) =>
      accessDb { db =>
        // With an id the create becomes a Save, so an existing document with that id is updated,
        // not rejected.
        id match {
          case id : Some[String] =>
            log.info("CREATE ID=" + id.get + " - forwarding to Save method")
            self.tell(Save(doc, id.get), sender)
          case None =>
            log.info("CREATE (no ID)")
            val dest = sender
            // Create by posting to the database. (Let the db decide what the id will be.)
            db.createDoc(doc).onComplete {
              case Success(ok) =>
                log.info("CREATED ID=" + ok.id)
                self.tell(DocumentStored(ok.data, ok.id, ok.rev), dest)
              case Failure(err) =>
                log.error("CREATE FAILED: " + err.toString)
                dest ! Status.Failure(err)
            }
        }
      }
    case Create(doc: AnyRef, _) =>
      log.error("Ignored creation of document with class " + doc.getClass.getName + " - expected " + classinfo.toString)
      sender ! DocumentTypeError(doc)
    case CreateAny(doc: JsObject, id: Option[String]) =>
      // Raw JSON with no type check. Replies go straight to the requester, so no revision is
      // cached.
      accessDb { db =>
        val future = id match {
          case id : Some[String] =>
            log.info("CREATE JsonObj ID="+id.get)
            db.createDoc(id.get, doc)
          case None =>
            log.info("CREATE JsonObj (no ID)")
            db.createDoc(doc)
        }
        val dest = sender
        future.onComplete {
          case Success(ok) =>
            log.info("JsonObj ID="+ok.id+" created")
            dest ! DocumentStored(ok.data, ok.id, ok.rev)
          case Failure(err) =>
            log.error("JsonObj creation failed: " + err.toString)
            dest ! Status.Failure(err)
        }
      }

    // The type parameter is erased, so any Delete matches. The cached revision is dropped before
    // the request, whatever its outcome, and the revision sent is the one in the message.
    case msg: Delete[A] =>
      accessDb { db =>
        val deletedoc = msg.toSprouch
        val dest = sender
        revisions -= msg.id
        db.deleteDoc(deletedoc).onComplete {
          case Success(x) =>
            log.info("DELETED ID="+msg.id)
            dest ! OperationDone()
          case Failure(err) =>
            log.error(s"DELETE ID=${deletedoc.id} FAILED: " + err.toString)
            dest ! Status.Failure(err)
        }
      }

 }
}

/**
 * Gives every operation the single id doc_id.
 */
class SingleDocumentActor[A : ClassTag](dbname: String, sprouchconfig: SprouchConfig, val doc_id: String)(implicit format: RootJsonFormat[A])
  extends DocumentActor[A](dbname, sprouchconfig) {

  import PersistenceManager._
  import context.dispatcher

  /**
   * These cases are tried first; everything else falls through to the inherited active behaviour.
   */
  override def active : Receive = ({
    case GetSingle() =>
      accessDb { db =>
        val dest = sender
        db.getDoc[A](doc_id).onComplete {
          case Success(ok) =>
            log.info("Document found")
            self.tell(DocumentFetched(ok.data, ok.id, ok.rev), dest)
          case Failure(err) =>
            log.info("Document not found: " + err.toString)
            dest ! DocumentMissing(doc_id)
        }
      }
    case CreateSingle(doc: A) =>
      // Goes through Create with an id and so through Save, which means an existing doc_id is
      // updated.
      self.tell(Create(doc, Option(doc_id)), sender)
    case SaveSingle(doc: A) =>
      self.tell(Save(doc, doc_id), sender)
  }: Receive).orElse[Any,Unit](super.active)
}

object PersistenceManager {

  /**
   * The statuses that make a save retry with a fresh revision lookup.
   */
  val HTTP_CONFLICT = 409
  val HTTP_NOT_FOUND = 404

  // Base classes for messages:

  trait Response
  trait Request

  // Generic classes used for both requests and responses:

  trait DocumentWithIdLike[+A] {
    def id : String
    def rev : String
    def doc : A
    def toSprouch : RevedDocument[A] = RevedDocument(id, rev, doc)
    /**
     * An empty string stands for "no revision known".
     */
    def hasRevision : Boolean = rev != ""
  }

  case class DocumentWithId[A](doc: A, id: String, rev: String = "") extends DocumentWithIdLike[A]

  // Internal messages

  case class Maintenance()
  case class ChangeResult[A](res: sprouch.JsonProtocol.ChangesResponse[A])
  case class ChangeError[A](err: Throwable)

  /**
   * An empty rev means "use the cache"; clearCachedRevision also removes the cached entry first.
   */
  case class _Save[A](doc: A, id: String, rev:String = "", clearCachedRevision: Boolean = false) extends DocumentWithIdLike[A]
  /**
   * result is either the stored document or the Throwable that ended the save.
   */
  case class _SaveCompleted(result: Any, id: String, rev: String = "")

  // Messages: administration

  case class GetDocumentActors() extends Request
  case class CreateDatabase(force: Boolean = true) extends Request
  case class GetDriver() extends Request
  case class Connect() extends Request
  case class Connected(database: String)
  case class Disconnect() extends Request
  case class DestroyDatabase() extends Request

  case class OperationDone() extends Response
  case class OtherError(message: String) extends Response

  case class CreateAny(doc: spray.json.JsObject, id : Option[String] = None) extends Request
  case class Create[A](doc: A, id : Option[String] = None) extends Request
  case class Save[A](doc: A, id : String)
  case class Delete[A](doc: A, id : String, rev: String) extends DocumentWithIdLike[A]

  // Messages: responses to above requests

  case class DocumentStored[A](doc: A, id: String, rev: String) extends DocumentWithIdLike[A]
  case class DocumentSaveAborted[A](doc: A, id: String, rev: String) extends DocumentWithIdLike[A]
  case class DocumentDeleted[A](doc: A, id : String, rev: String) extends DocumentWithIdLike[A]
  case class DocumentConflicted[A](existing_doc: DocumentWithIdLike[A], new_doc: DocumentWithIdLike[A])
  case class DocumentTypeError(doc: Any) extends Response

  // Messages: subscriptions

  case class Subscribe[A]() extends Request
  case class UnSubscribe[A]() extends Request

  case class Get[A](id: String) extends Request
  case class GetAll[A]() extends Request
  case class QueryView(designDoc: String, viewName: String, startkey: Option[spray.json.JsValue] = None, endkey: Option[spray.json.JsValue] = None)
  case class ViewResponse(designDoc: String, viewName: String, result: sprouch.JsonProtocol.ViewResponse[spray.json.JsValue,spray.json.JsValue])
  /**
   * docClass is filled by makeAllDocumentsFetched from the ClassTag and checked by the actor's
   * guard.
   */
  case class AllDocumentsFetched[A](docs: Seq[DocumentFetched[A]], docClass: String)
  case class DocumentFetched[A](doc: A, id: String, rev: String) extends DocumentWithIdLike[A]
  def makeAllDocumentsFetched[A : ClassTag](docs : Seq[DocumentFetched[A]]) : AllDocumentsFetched[A] =
    AllDocumentsFetched(docs, implicitly[ClassTag[A]].toString())

  case class EventUpdated[A](doc: A, id: String, rev: String) extends DocumentWithIdLike[A]
  case class EventDeleted[A](id: String, rev: String, docClass: String)
  /**
   * Tags the deletion with the class name, since the event carries no document to match on.
   */
  def makeEventDeleted[A : ClassTag](id: String, rev: String) = EventDeleted(id, rev, implicitly[ClassTag[A]].toString())

  case class DocumentMissing[A](id: String) extends Response

  // Single document messages

  case class GetSingle[A]() extends Request
  case class CreateSingle[A](doc: A) extends Request
  case class SaveSingle[A](doc: A)
}
