/*
 * Checks that RedisLogger publishes an actor system's log events to the Redis channel log:main.
 * beforeAll starts a local redis-server without snapshots only when nothing answers on port 6379,
 * and afterAll stops only a server that it started. The test subscribes over a raw socket using
 * the inline Redis protocol before it creates the logging system, so it cannot miss any event.
 */
package oblatec.core.logging

import java.io.{BufferedReader, InputStreamReader}
import java.net.Socket

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import oblatec.core.test.PlainSpec
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class RedisLoggerSpec extends PlainSpec {

  var server: Option[Process] = None

  def connect() = new Socket("127.0.0.1", 6379)

  override def beforeAll(): Unit = if (Try(connect().close()).isFailure) {
    server = Some(new ProcessBuilder("redis-server", "--port", "6379", "--bind", "127.0.0.1", "--save", "").inheritIO().start())
    // Polls up to 100 times at 100 ms, about 10 seconds; find stops at the first successful
    // connect, and if none succeeds the test fails later at its own connect.
    Iterator.continually { Thread.sleep(100); Try(connect().close()) }.take(100).find(_.isSuccess)
  }

  override def afterAll(): Unit = server.foreach(_.destroy())

  describe("RedisLogger") {
    it("publishes the system's info, warning and error events to log:main") {
      val subscriber = connect()
      subscriber.setSoTimeout(10000)
      val in = new BufferedReader(new InputStreamReader(subscriber.getInputStream, "UTF-8"))
      subscriber.getOutputStream.write("SUBSCRIBE log:main\r\n".getBytes("UTF-8"))
      // The SUBSCRIBE reply ends with the integer line ":1", the subscription count, so reading up
      // to it ensures the subscription is active before anything is logged.
      Iterator.continually(in.readLine()).find(_ == ":1")

      // The logger is enabled only through akka.loggers, so this system sends its own events
      // through RedisLogger.
      val system = ActorSystem("redis-log", ConfigFactory.parseString("""akka.loggers = ["oblatec.core.logging.RedisLogger"]"""))
      try {
        system.log.info("first {}", 1)
        system.log.warning("second")
        system.log.error("third")
        // The Redis client's own log events (connecting and so on) travel the same channel.
        val published = Iterator.continually(in.readLine()).filter(_.matches(""".* - (first 1|second|third)""")).take(3).toList
        // Each published line has the form "[...]: LEVEL  - message" with two spaces before the
        // dash, and the three lines arrive in the order they were logged.
        published(0) should fullyMatch regex """\[.+\]: INFO  - first 1"""
        published(1) should fullyMatch regex """\[.+\]: WARNING  - second"""
        published(2) should fullyMatch regex """\[.+\]: ERROR  - third"""
      } finally {
        subscriber.close()
        // Waits for termination so the logger's Redis connection is gone before the next spec
        // runs.
        Await.ready(system.terminate(), 10.seconds)
      }
    }
  }
}
