package oblatec.core.test

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt

import akka.actor.ActorSystem
import akka.testkit.ImplicitSender
import akka.testkit.TestKit
import org.scalatest.BeforeAndAfterAll
import org.scalatest.BeforeAndAfterEach
import org.scalatest.FunSpec
import org.scalatest.FunSpecLike
import org.scalatest.Matchers
import org.scalatest.concurrent.Futures
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.time._

class DatabaseConnection {
  val name = "CouchDB"

  /**
   * Starts non-empty; appended text follows this prefix.
   */
  val builder = new StringBuilder("ScalaTest is ")
  val buffer = new ListBuffer[String]
}

/**
  * Actor spec with a shared database connection fixture.
  *
  * @param actorSystem the actor system used by the TestKit
  */
abstract class DatabaseSpec(actorSystem: ActorSystem) extends ActorSystemSpec(actorSystem) {

  /**
   * One instance per spec, shared by every test in it, so text appended to builder or buffer
   * carries over into later tests.
   */
  protected val database = new DatabaseConnection

  override def beforeAll(): Unit = {
    // If you override either of these methods, you should be sure
    // to invoke the overridden method when you invoke super.beforeAll or super.afterAll.
    super.beforeAll()
    println(">> DatabaseSpec: Before all tests!")
  }

  override def afterAll(): Unit = {
    super.afterAll()
    println(">> DatabaseSpec: After all tests!")

  }
}

/**
  * Spec for testing Actors.
  *
  * @param actorSystem the actor system used by the TestKit
  */
abstract class ActorSystemSpec(actorSystem: ActorSystem)
    extends TestKit(actorSystem)
    with ImplicitSender
    with FunSpecLike
    with BeforeAndAfterAll
    with BeforeAndAfterEach
    with Matchers
    with Futures
    with ScalaFutures {

  // apply patience to all ScalaFutures (extended by Futures) spec's
  implicit val defaultPatience = PatienceConfig(timeout = Span(10, Seconds), interval = Span(5, Millis))

  // print message on shutdown
  system.registerOnTermination(println("-------------------- Actor System was shut down ---------------------------------"))

}

/**
 * For specs that need no actor system.
 */
abstract class PlainSpec extends FunSpec with Matchers with BeforeAndAfterAll

/**
  * Stops the actor system after all tests.
  */
trait StopSystemAfterAll extends ActorSystemSpec {

  /**
   * Stackable override: the trait must be mixed in after a class that defines afterAll.
   * super.afterAll runs first so the other cleanup can still use the system before it is stopped.
   */
  abstract override def afterAll(): Unit = {
    super.afterAll()
    println("Shutting down actor system!")
    TestKit.shutdownActorSystem(system)
    system.awaitTermination(10.seconds)
  }
}
